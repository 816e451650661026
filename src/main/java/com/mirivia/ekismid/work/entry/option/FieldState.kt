/*
 * The closed set of states a field can be in: empty, loading, none, error, or a link holding the
 * animal id and, for training or care links, that record's id.
 */
package com.mirivia.ekismid.work.entry.option

sealed class FieldState {
    class EmptyState: FieldState()
    class LoadingState: FieldState()
    class AnimalLink(val animalId: String): FieldState()
    class TrainingLink(val animalId: String, val trainingId: String): FieldState()
    class CareLink(val animalId: String, val careId: String): FieldState()
    class NoneState: FieldState()
    class ErrorState: FieldState()
}
