/*
 * Stand-in for the identification SDK's own screens (the video call with an agent), which are not
 * rebuilt. Started by IDnowSDK.start with the transaction token. Its one button stands for a
 * finished identification: result code 2 with the token in "resultDataTransactionToken". Back
 * cancels (RESULT_CANCELED, no data).
 */
package de.valvidex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class IdentificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String token = getIntent().getStringExtra(IDnowSDK.EXTRA_TRANSACTION_TOKEN);
        Button done = new Button(this);
        done.setId(android.R.id.button1);
        done.setText("Identification done: " + token);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(IDnowSDK.RESULT_CODE_SUCCESS,
                        new Intent().putExtra(IDnowSDK.EXTRA_TRANSACTION_TOKEN, token));
                finish();
            }
        });
        setContentView(done);
    }
}
