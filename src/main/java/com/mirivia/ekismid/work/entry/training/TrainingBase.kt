/*
 * Holds the date, price, duration and care price shared by training and care records.
 */
package com.mirivia.ekismid.work.entry.training

import java.util.Date

abstract class TrainingBase(val date: Date, val trainingPrice: Double, val trainingDuration: Int, val carePrice: Double) {
}
