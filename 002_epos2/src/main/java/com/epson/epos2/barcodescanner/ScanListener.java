package com.epson.epos2.barcodescanner;

/**
 * Receives each barcode that the scanner reads.
 */
public interface ScanListener {
    public void onScanData(BarcodeScanner scanObj, String data);
}
