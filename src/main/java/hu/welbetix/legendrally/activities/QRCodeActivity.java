/*
 * Replaces the stock ZXing capture layout with activity_qr_code and hands that layout's
 * zxing_barcode_scanner view to CaptureActivity, which drives the scanning.
 */
package hu.welbetix.legendrally.activities;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import hu.welbetix.legendrally.R;

public class QRCodeActivity extends CaptureActivity {

    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_qr_code);
        return findViewById(R.id.zxing_barcode_scanner);
    }
}
