package com.lantavia.safebox;

import android.os.Bundle;
import android.os.ResultReceiver;

class CreateAccountActivity$IMMResult extends ResultReceiver {

        private int resultCode;

        protected CreateAccountActivity$IMMResult() {
            super(null);
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
        }
    }
