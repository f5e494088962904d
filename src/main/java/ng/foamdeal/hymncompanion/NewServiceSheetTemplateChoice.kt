/*
 * Binds one template option to a no-argument callback, so each call passes the held focus manager,
 * keyboard controller, selected and name states, plus that option's id and name, to
 * newServiceSheetChooseTemplate.
 */
package ng.foamdeal.hymncompanion

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

class NewServiceSheetTemplateChoice(

private val option: ServiceTemplate,

private val focus: FocusManager,

private val keyboard: SoftwareKeyboardController?,

private val selectedState: MutableState<String>,

private val nameState: MutableState<String>,

) : () -> Unit {

override fun invoke() {
    newServiceSheetChooseTemplate(focus, keyboard, selectedState, nameState, option.id, option.name)
}
}
