/*
 * Drives the account screens against the test server: the summary, the package list, a purchase,
 * the payment methods, the history, and changes of the password and the VIP code. Each test signs
 * in first and waits for the loads that fill the screens. The change tests end by setting the old
 * value back through a direct request to the server. That way the other tests can still sign in
 * with the original password and code.
 */
package com.jalnerix.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    /**
     * The list adapter and the summary text are filled in by background loads, so the wait checks
     * both before any test reads them.
     */
    AccountActivity account() {
        HomeActivity home = login("demo", "demo123");
        click(home, R.id.btnAccount);
        AccountActivity account = open(next(home));
        ListView list = account.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && text(account, R.id.txtInfo0).length() > 0);
        return account;
    }

    @Test
    public void overviewShowsPointsAndEachSummaryLine() {
        AccountActivity account = account();
        assertEquals("150 Points", text(account, R.id.txtInfo));
        // The summary is one TextView with one line per service, joined by the platform line
        // separator.
        assertEquals(Arrays.asList("TV: until 2027-01-31", "VOD: until 2027-01-31", "VIP: not active"),
                Arrays.asList(text(account, R.id.txtInfo0).split(System.lineSeparator())));
    }

    @Test
    public void buyingAPackageAsksFirstAndShowsTheRefusal() {
        AccountActivity account = account();
        ListView list = account.findViewById(R.id.list);
        assertEquals(Arrays.asList("ALL", "TV", "VOD", "VIP"), rows(list));

        // Row 1 is TV. Cancelling the confirmation and letting half a second of looper time pass
        // shows no toast, so a cancel sends no purchase.
        clickRow(list, 1);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !confirm.isShowing());
        pass(500);
        assertNull(ShadowToast.getTextOfLatestToast());

        ((TextView) account.findViewById(R.id.txtInfo)).setText("");
        clickRow(list, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && text(account, R.id.txtInfo).length() > 0);
        assertEquals("Payments are not available", ShadowToast.getTextOfLatestToast());
        assertEquals("150 Points", text(account, R.id.txtInfo));
    }

    @Test
    public void paymentMethodsOpenTheBrowserOrThePayScreenInItsMode() {
        AccountActivity account = account();
        ListView list = account.findViewById(R.id.list);
        click(account, R.id.btnPay);
        waitFor(() -> rows(list).contains("Coupon"));
        assertEquals(Arrays.asList("Card", "TrueMoney", "Coupon"), rows(list));

        // Card starts the browser screen on the pay address. Rows 1 and 2 open the pay screen with
        // mode tm or c, and each mode shows only its own image.
        clickRow(list, 0);
        Intent browser = next(account);
        assertEquals(browserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://api.service.example/pay/", browser.getStringExtra("url"));
        open(browser);

        String[] modes = {"tm", "c"};
        for (int i = 1; i <= 2; i++) {
            clickRow(list, i);
            Intent payIntent = next(account);
            assertEquals(modes[i - 1], payIntent.getStringExtra("mode"));
            AccountPay pay = open(payIntent);
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, pay.findViewById(R.id.img1).getVisibility());
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, pay.findViewById(R.id.img2).getVisibility());

            // A value with a space and an ampersand stays in the field after the refusal, and the
            // screen stays open, so a failed payment keeps the input.
            type(pay, R.id.editText5, "AB&C 12");
            click(pay, R.id.button2);
            waitFor(() -> pay.findViewById(R.id.txtErr).getVisibility() == View.VISIBLE);
            assertEquals("Payments are not available", text(pay, R.id.txtErr));
            assertEquals("AB&C 12", text(pay, R.id.editText5));
            assertFalse(pay.isFinishing());
        }
        // Without a mode the screen takes the coupon path
        assertEquals(View.VISIBLE, open(AccountPay.class).findViewById(R.id.img2).getVisibility());
    }

    @Test
    public void historyListsEachItemAndStartsNothing() {
        AccountActivity account = account();
        ListView list = account.findViewById(R.id.list);
        click(account, R.id.btnHistory);
        // The rows are replaced after the click, so the wait checks that the first row is a
        // history row and not a package row left over.
        waitFor(() -> rows(list).size() == 2 && rows(list).get(0).startsWith("2026"));
        assertEquals(Arrays.asList("2026-11-02   Package ALL   -300", "2026-10-28   Coupon   450"), rows(list));
        clickRow(list, 0);
        // History rows are read-only: clicking one starts no screen.
        assertNull(next(account));
    }

    /** The three cases of the password and the VIP code screens; returns the screen after the right one. */
    static void change(Class<? extends android.app.Activity> screenClass, String oldValue, String newValue, String wrongText, String toast) {
        android.app.Activity screen = open(screenClass);
        type(screen, R.id.txtPass1, oldValue);
        type(screen, R.id.txtPass2, newValue);
        // The confirmation differs by one extra character, so the screen itself shows
        // pass_not_match at once, with no server request to wait for.
        type(screen, R.id.txtPass3, newValue + "x");
        click(screen, R.id.button2);
        assertEquals("pass_not_match", text(screen, R.id.txtErr));
        assertTrue(screen.findViewById(R.id.txtErr).getVisibility() == View.VISIBLE);

        // Second case: the new values match but the old one is wrong, so the server's refusal text
        // shows and the screen stays open.
        type(screen, R.id.txtPass1, "wrong");
        type(screen, R.id.txtPass3, newValue);
        click(screen, R.id.button2);
        waitFor(() -> text(screen, R.id.txtErr).equals(wrongText));
        assertFalse(screen.isFinishing());

        // Third case: the right old value finishes the screen and shows the given toast.
        type(screen, R.id.txtPass1, oldValue);
        click(screen, R.id.button2);
        waitFor(() -> screen.isFinishing());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changingThePasswordNeedsTheOldOneAndTakesEffect() {
        login("anna", "anna2026");
        change(AccountPassActivity.class, "anna2026", "river77", "wrong old password", "Password Changed");
        // Asking the login address directly checks the password the server now holds, apart from
        // any app state.
        String login = HomeActivity.apiEntryPointSub + "new/user/login/?appversion=10&userid=anna";
        assertEquals("Wrong user id or password", ask(login, "password=anna2026", "login", "result"));
        assertEquals("ok", ask(login, "password=river77", "login", "result"));
        login("anna", "river77");
        // Sets the password back so the account is as the other tests expect.
        ask(HomeActivity.apiEntryPointSub + "new/user/changepass/", "user_loggedsession=" + session() + "&oldpassword=river77&newpassword=anna2026", "changepass", "result");
    }

    @Test
    public void changingTheVipCodeChangesWhatThePinScreenAccepts() {
        login("anna", "anna2026");
        change(AccountPinActivity.class, "9876", "4321", "wrong old code", "PIN Changed");
        // After the change the PIN screen shows its error view for the old code and finishes for
        // the new one.
        for (String pin : new String[]{"9876", "4321"}) {
            PinActivity pinScreen = open(new Intent(HomeActivity.activity, PinActivity.class).putExtra("from", "vod"));
            type(pinScreen, R.id.editText, pin);
            click(pinScreen, R.id.button2);
            waitFor(() -> pinScreen.isFinishing() || pinScreen.findViewById(R.id.textView44).getVisibility() == View.VISIBLE);
            assertEquals(pin.equals("4321"), pinScreen.isFinishing());
        }
        // A PIN accepted from vod leaves private_enabled at maybe; resetSettings puts it back to
        // no before each test.
        assertEquals("maybe", HomeActivity.private_enabled);
        // Puts the VIP code back to its original value.
        ask(HomeActivity.apiEntryPointSub + "new/user/vipcode/update/?user_loggedsession=" + session() + "&oldcode=4321&newcode=9876", "changevipcode", "result");
    }
}
