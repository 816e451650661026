/*
 * Names the four tabs that AnimalFragment maps to view ids and child screens.
 */
package com.mirivia.ekismid.fragments

enum class AnimalTab {
    ACTIVITY, PROFILE, RELATIONS, REPORT
}
