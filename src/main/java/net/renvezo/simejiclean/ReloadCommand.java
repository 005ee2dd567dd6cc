/*
 * Holds a shell script that force-stops the keyboard package for the current user, then restores
 * that package's default input method if one was selected.
 */
package net.renvezo.simejiclean;

final class ReloadCommand {
    static final String SCRIPT = "simeji_clean_ime=$(settings get secure default_input_method)"
            + " || exit $?; am force-stop --user current com.adamrocker.android.input.simeji"
            + " || exit $?; case \"$simeji_clean_ime\" in"
            + " com.adamrocker.android.input.simeji/*) ime set \"$simeji_clean_ime\";; esac";

    private ReloadCommand() {}
}
