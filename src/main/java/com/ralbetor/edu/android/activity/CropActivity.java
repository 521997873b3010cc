/*
 * Lets the user crop the image file named by the "path" extra and hands the path reported by
 * CropView back to the caller. setupCropView configures CropView from the intent and listens for
 * onCropped, which puts that path into the reply with RESULT_OK and finishes. The select button
 * starts the crop, and the cancel button just closes.
 */
package com.ralbetor.edu.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ralbetor.edu.android.R;
import com.ralbetor.edu.android.views.CropView;

public class CropActivity extends Activity {

    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.crop_layout);
        setupCropView();
    }

    @Override
    protected void onDestroy() {
        // The crop view is only set up when a path was passed in
        if (cropView != null) {
            cropView.recycleBitmaps();
        }
        super.onDestroy();
    }

    private void setupCropView() {
        // Set first so that every exit that does not go through onCropped reports RESULT_CANCELED,
        // including a missing path, the cancel button or back.
        setResult(Activity.RESULT_CANCELED);
        String filePath = getIntent().getStringExtra("path");
        // A null or empty path ends the screen before cropView is assigned.
        if (filePath == null || filePath.equals("")) {
            finish();
            return;
        }
        cropView = findViewById(R.id.cv_crop);
        // The circle extra defaults to true when the caller leaves it out.
        cropView.setCircleMode(getIntent().getBooleanExtra("circle", true));
        cropView.setBackground(filePath);
        cropView.setOnCropViewListener(new CropView.OnCropViewListener() {
            @Override
            public void onCropped(String path) {
                Intent data = new Intent();
                data.putExtra("path", path);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        TextView cancelButton = findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView selectButton = findViewById(R.id.tv_select);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropView.crop();
                finish();
            }
        });
    }
}
