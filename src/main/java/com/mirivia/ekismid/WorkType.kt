/*
 * Chooses between an animal's care and training records in WorkViewModel.
 */
package com.mirivia.ekismid

enum class WorkType {
    CARE,
    TRAINING
}
