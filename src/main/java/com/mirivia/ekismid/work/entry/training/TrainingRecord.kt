/*
 * A training entry that adds nothing; all four of its values go unchanged to TrainingBase.
 */
package com.mirivia.ekismid.work.entry.training

import java.util.Date

class TrainingRecord(date: Date, trainingPrice: Double, trainingDuration: Int, carePrice: Double) : TrainingBase(date, trainingPrice, trainingDuration, carePrice) {
}
