package com.jaldebex.mobile;

import android.Manifest;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity implements KeepsakeLivePhotoBridge.Host {
    private KeepsakeLivePhotoBridge bridge;

    private final ActivityResultLauncher<String> photoPicker = registerForActivityResult(
        new ActivityResultContracts.GetContent(), uri -> bridge.onPickerResult(uri));
    private final ActivityResultLauncher<String[]> documentPicker = registerForActivityResult(
        new ActivityResultContracts.OpenDocument(), uri -> bridge.onPickerResult(uri));
    private final ActivityResultLauncher<String> writePermission = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(), granted -> bridge.onWritePermissionResult(granted));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        bridge = new KeepsakeLivePhotoBridge(this, webView, this);
        webView.addJavascriptInterface(bridge, "KeepsakeLivePhoto");
        setContentView(webView);
        webView.loadUrl(UpdateChecker.getServerUrl(this));
        UpdateChecker.check(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpdateChecker.resumePendingInstall(this);
    }

    @Override
    protected void onDestroy() {
        bridge.shutdown();
        super.onDestroy();
    }

    @Override
    public void launchPhotoPicker() {
        photoPicker.launch("image/*");
    }

    @Override
    public void launchDocumentPicker() {
        documentPicker.launch(new String[]{"image/*"});
    }

    @Override
    public void requestWritePermission() {
        writePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
