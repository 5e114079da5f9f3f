package jp.co.lanrano.android.app.quick.activity

import kotlin.jvm.internal.Ref

// Mode 0 redoes and mode 1 undoes; any failure is ignored.
internal fun runEditAction(mode: Int, target: Ref.IntRef, edit: AEdit) {
    // A null graffiti view throws at !! and is swallowed, leaving target.element unchanged.
    try {
        when (mode) {
            0 -> target.element = AEdit.getGraffitiViewStatic(edit)!!.redo()
            1 -> target.element = AEdit.getGraffitiViewStatic(edit)!!.undo()
        }
    } catch (e: Exception) {
    }
}
