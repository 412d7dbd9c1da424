/*
 * Robolectric tests of the QR login page on TabActivity. The page is opened from the form, and the
 * session id is read back out of the drawn QR image with ZXing. PortalStub.scan then supplies
 * credentials for that session. The tests follow a successful login, each failure dialog with its
 * retry, and a return to the form while a poll is still outstanding.
 */
package com.seltevo.netkeeper;

import static com.seltevo.netkeeper.Phone.dialogText;
import static com.seltevo.netkeeper.Phone.start;
import static com.seltevo.netkeeper.Phone.top;
import static com.seltevo.netkeeper.Phone.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.seltevo.netkeeper.activitys.TabActivity;
import com.seltevo.netkeeper.fragments.BroadbandFragment;
import com.seltevo.netkeeper.fragments.LoginFragment;
import com.seltevo.netkeeper.fragments.QrcodeFragment;
import com.seltevo.netkeeper.stub.PortalStub;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The QR login, with the stand-in playing the QR server and the scanning phone. */
@RunWith(RobolectricTestRunner.class)
public class QrLoginTest {
    private PortalStub stub;

    @Before
    public void setUp() throws Exception {
        stub = Phone.campus();
        // Set after Phone.campus, which turns the QR switch off.
        Config.QRCODE_SWITCH = true;
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** Opens the QR page and reads the session id out of the QR image, as the scanning phone does. */
    private static String showQr(final TabActivity activity) throws Exception {
        waitFor(() -> top(activity) instanceof QrcodeFragment
            && ((ImageView) top(activity).getView().findViewById(R.id.iv_qrcode)).getDrawable() != null);
        return readQr(activity);
    }

    private static String readQr(TabActivity activity) throws Exception {
        ImageView image = top(activity).getView().findViewById(R.id.iv_qrcode);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies every pixel row by row, with a stride equal to the width, as ZXing's luminance
        // source expects.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
            new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
            Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // Keeps what follows the first $$, so for the text a$$b1 the session id is b1. Without $$,
        // indexOf gives -1 and only the first character is dropped.
        return text.substring(text.indexOf("$$") + 2);
    }

    @Test
    public void aScannedCodeLogsInThroughThePortal() throws Exception {
        final TabActivity activity = start();
        // tv_UserChoose switches from the form to the QR page.
        top(activity).getView().findViewById(R.id.tv_UserChoose).performClick();
        String session = showQr(activity);
        assertTrue(stub.scan(session, "student04", "pa$s04")); // "user$pass": the password keeps its "$"
        waitFor(() -> top(activity) instanceof BroadbandFragment);
    }

    @Test
    public void refusedExpiredFailedAndUnreachableCodesOfferAnotherAndThePageReturnsToTheForm() throws Exception {
        final TabActivity activity = start();
        Phone.wifi("10.0.0.99"); // not the address the QR server sees: it refuses the code
        top(activity).getView().findViewById(R.id.tv_UserChoose).performClick();
        // The QR server refuses the code for this address, so the page shows the request-failed
        // dialog.
        assertEquals("请求失败！", dialogText(R.id.failure_title3));

        Phone.wifi(Phone.IP);
        // New codes now expire after 1 s, so the next one shown expires before it is scanned.
        stub.setQrExpirySeconds(1);
        // failure_item3 is the dialog's retry, which asks for another code.
        Phone.failure().findViewById(R.id.failure_item3).performClick();
        showQr(activity);
        assertEquals("该二维码已过期！", dialogText(R.id.failure_title3));
        assertEquals("重新获取", dialogText(R.id.help));

        stub.setQrExpirySeconds(120);
        final String expired = readQr(activity);
        Phone.failure().findViewById(R.id.failure_item3).performClick();
        // Waits for a code that differs from the expired one and was fetched after the expiry was
        // set back to 120 s.
        waitFor(() -> !readQr(activity).equals(expired));
        stub.scan(readQr(activity), "student02", "wrong");
        // A scan with a wrong password makes the page show the scan-failed dialog.
        assertEquals("扫描失败！", dialogText(R.id.failure_title3));

        stub.stop();
        // With the server stopped, the retry cannot reach it and the request-failed dialog
        // returns.
        Phone.failure().findViewById(R.id.failure_item3).performClick();
        assertEquals("请求失败！", dialogText(R.id.failure_title3));
        Phone.failure().findViewById(R.id.failure_item2).performClick();
        // After the dialog is closed, tv_QrChoose leads back to the form.
        top(activity).getView().findViewById(R.id.tv_QrChoose).performClick();
        waitFor(() -> top(activity) instanceof LoginFragment);
    }

    @Test
    public void thePageReturnsToTheFormWhileItsCodeIsPolledAgain() throws Exception {
        stub.setQrPollMillis(300); // no scan: each poll ends with an empty token and the page polls again
        final TabActivity activity = start();
        top(activity).getView().findViewById(R.id.tv_UserChoose).performClick();
        showQr(activity);
        for (int i = 0; i < 8; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        top(activity).getView().findViewById(R.id.tv_QrChoose).performClick();
        waitFor(() -> top(activity) instanceof LoginFragment);
        // Long enough for the outstanding 300 ms poll to end.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle(); // the cancelled poll reports to no page
        assertNull(Phone.failure());
    }
}
