/*
 * Runs a barcode scanning screen built on the journeyapps CaptureManager and DecoratedBarcodeView.
 * onCreate inflates the layout, wires the back and flashlight buttons, passes the scan view and
 * the intent's "id" extra to BrowserApplication, then starts decoding. Lifecycle, state-save,
 * permission and key callbacks are forwarded to the capture manager or scanner view, so capture
 * must be created in onCreate before any of them run.
 */
package com.pelbevia.browser.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;
import com.pelbevia.browser.BrowserApplication;
import com.pelbevia.browser.R;

/**
 * 二维码扫描界面
 */
public class ScanActivity extends QMUIFragmentActivity
{
    private DecoratedBarcodeView barcodeScannerView;
    private CaptureManager capture;
    private ImageButton ibFlashlight;
    /**
     * Mirrors the torch state reported by the scanner's listener, not by the button; the click
     * handler reads it to decide whether to turn the torch off or on.
     */
    private boolean bTorch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        View appView = LayoutInflater.from(this).inflate(R.layout.activity_scan, null, false);
        ButterKnife.bind(this, appView);
        setContentView(appView);

        barcodeScannerView = findViewById(R.id.dbv);
        ibFlashlight = findViewById(R.id.ib_flashlight_close);
        ImageButton ibReturn = findViewById(R.id.ib_back);
        ibReturn.setOnClickListener(v -> finish());
        BrowserApplication.setView(findViewById(R.id.scan_the));
        BrowserApplication.setId(getIntent().getStringExtra("id"));
        barcodeScannerView.setTorchListener(new DecoratedBarcodeView.TorchListener()
        {
            @Override
            public void onTorchOn()
            {
                ibFlashlight.setBackground(getDrawable(R.drawable.ic_flashlight_open));
                bTorch = true;
            }

            @Override
            public void onTorchOff()
            {
                ibFlashlight.setBackground(getDrawable(R.drawable.ic_flashlight_close));
                bTorch = false;
            }
        });
        ibFlashlight.setOnClickListener(v ->
        {
            if (bTorch) barcodeScannerView.setTorchOff();
            else barcodeScannerView.setTorchOn();
        });
        capture = new CaptureManager(this, barcodeScannerView);
        // initializeFromIntent reads the scan settings from the launching intent and any saved
        // state, so it must run before decode starts waiting for a result.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        capture.onPause();
        // setTorchOff also fires onTorchOff, which resets the icon and bTorch so the button is
        // correct after resuming.
        barcodeScannerView.setTorchOff();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The scanner view sees each key first; only keys it does not consume reach the default
        // handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
