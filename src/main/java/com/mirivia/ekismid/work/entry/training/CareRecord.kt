/*
 * Passes carePrice, careDuration and careType into TrainingBase's trainingPrice, trainingDuration
 * and carePrice.
 */
package com.mirivia.ekismid.work.entry.training

import java.util.Date

class CareRecord(date: Date, carePrice: Double, careDuration: Int, careType: Double) : TrainingBase(date, carePrice, careDuration, careType) {
}
