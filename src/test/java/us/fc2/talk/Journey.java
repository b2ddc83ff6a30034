package us.fc2.talk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.robolectric.shadows.ShadowDialog;

import us.fc2.talk.fragments.TermOfServiceDialogFragment;
import us.fc2.talk.fragments.UserBirthdayFragment;
import us.fc2.talk.fragments.UserNameFragment;
import us.fc2.talk.fragments.UserSexFragment;

/** The paths a person takes through the start of the app, for the tests of every job. */
final class Journey {
    private Journey() {}

    /** Starts the app from the launcher and waits for the create-account panel. */
    static SplashLogoActivity toCreateAccountPanel() {
        Server.start();
        SplashLogoActivity splash = (SplashLogoActivity) Launcher.launch().get();
        assertTrue(Screen.text(splash), Screen.waitFor(() -> shown(splash, R.id.btn_create_account), 15_000));
        return splash;
    }

    /** Create account on the splash screen, then the profile wizard opens. */
    static WizardActivity toWizard() {
        SplashLogoActivity splash = toCreateAccountPanel();
        splash.findViewById(R.id.btn_create_account).performClick();
        assertTrue(Screen.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 15_000));
        return Screen.follow(splash);
    }

    /**
     * A new account from the launcher: create account, the wizard's pages (name, icon, sex,
     * birthday, privacy, notice), the terms, the upload; returns the main screen.
     */
    static BaseContentActivity signUp(String name) {
        WizardActivity wizard = toWizard();
        ((EditText) page(wizard).getView().findViewById(R.id.field_name)).setText(name);
        next(wizard, UserNameFragment.class);
        next(wizard, page(wizard).getClass()); // icon: none chosen
        ((RadioButton) page(wizard).getView().findViewById(R.id.radio_female)).setChecked(true);
        next(wizard, UserSexFragment.class);
        page(wizard).getView().findViewById(R.id.btn_date_pick).performClick();
        Screen.settle(0);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 4, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle(0);
        next(wizard, UserBirthdayFragment.class);
        next(wizard, page(wizard).getClass()); // privacy
        wizard.findViewById(R.id.btn_next).performClick(); // notice, the last page
        Screen.settle(0);
        agreeTerms(wizard);
        assertTrue(Screen.waitFor(() -> shadowOf(wizard).peekNextStartedActivity() != null, 20_000));
        BaseContentActivity main = Screen.follow(wizard);
        Screen.settle(500);
        return main;
    }

    /** Selects the main screen's tab with this tag ("talk", "contact", "map", "settings"). */
    static Fragment tab(BaseContentActivity main, String tag) {
        com.actionbarsherlock.app.ActionBar bar = main.getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            if (tag.equals(bar.getTabAt(i).getTag())) {
                bar.getTabAt(i).select();
            }
        }
        Screen.settle(0);
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the row of the settings tab with this label and returns the screen it opens. */
    static <T extends Activity> T setting(BaseContentActivity main, int label) {
        tab(main, "settings");
        tapSetting(main, label);
        return Screen.follow(main);
    }

    /** Taps the row with this label on the settings tab, which is shown. */
    static void tapSetting(BaseContentActivity main, int label) {
        android.widget.ListView list = (android.widget.ListView) main.getSupportFragmentManager()
                .findFragmentByTag("settings").getView().findViewById(android.R.id.list);
        String text = main.getString(label);
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no settings row " + text);
    }

    /** Agrees to the terms of service that the screen shows. */
    static void agreeTerms(FragmentActivity activity) {
        TermOfServiceDialogFragment terms = (TermOfServiceDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("dialog");
        terms.getView().findViewById(R.id.button_agree).performClick();
    }

    /** Types the fc2id and password into the login screen and logs in; waits for its end or its error. */
    static void fillLogin(LoginOrSignUpActivity login, String mail, String password) {
        ((EditText) login.findViewById(R.id.field_login_id)).setText(mail);
        ((EditText) login.findViewById(R.id.field_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        Screen.waitFor(() -> login.isFinishing() || Screen.dialog(login, "dialog") != null, 15_000);
    }

    /** The wizard page now shown. */
    static Fragment page(FragmentActivity wizard) {
        return wizard.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    /** Next on the wizard, waiting until the page has moved on from {@code from}. */
    static void next(WizardActivity wizard, Class<?> from) {
        wizard.findViewById(R.id.btn_next).performClick();
        assertTrue("wizard stuck on " + from.getSimpleName(),
                Screen.waitFor(() -> page(wizard) != null && page(wizard).getClass() != from, 15_000));
    }

    static boolean shown(Activity activity, int id) {
        View v = activity.findViewById(id);
        return v != null && v.isShown();
    }
}
