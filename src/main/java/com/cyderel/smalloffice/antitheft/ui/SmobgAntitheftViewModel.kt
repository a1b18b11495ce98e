/*
 * Empty ViewModel holding no state, fetched by the antitheft fragment.
 */
package com.cyderel.smalloffice.antitheft.ui

import androidx.lifecycle.ViewModel

class SmobgAntitheftViewModel : ViewModel() {

}
