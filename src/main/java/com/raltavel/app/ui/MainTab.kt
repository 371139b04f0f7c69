/*
 * Lists the main screen tabs, each with the text label it displays.
 */
package com.raltavel.app.ui

enum class MainTab(val label: String) {
    Record("Record"),
    Meetings("Meetings"),
    Credit("Credit"),
    Account("Account"),
}
