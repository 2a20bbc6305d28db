/*
 * Forwards a click on the connection form to MainActivity.onConnectClick, together with every form
 * widget and both id arrays captured at construction, and appends the clicked view last. The
 * listener stores references to the widgets rather than their contents, so onConnectClick can read
 * them as they are when the click happens.
 */
package cn.pelredex.nrl;

public final class ConnectClickListener implements android.view.View.OnClickListener {
        public final MainActivity activity;
        public final android.widget.EditText callsignInput;
        public final android.widget.EditText portInput;
        public final android.widget.EditText passwordInput;
        public final android.widget.Switch autoConnectSwitch;
        public final android.widget.EditText hostInput;
        public final android.widget.EditText nameInput;
        /**
         * Passed next to serverSpinner, just as presetIds sits next to presetSpinner. Both arrays
         * are stored as given, not copied.
         */
        public final String[] serverIds;
        public final android.widget.Spinner serverSpinner;
        public final String[] presetIds;
        public final android.widget.Spinner presetSpinner;
        public final android.widget.EditText optionInput;

        /**
         * Parameters come in the same order onConnectClick takes them, so onClick passes them
         * through one for one and adds the view at the end.
         */
        public ConnectClickListener(MainActivity activity, android.widget.EditText callsignInput, android.widget.EditText portInput, android.widget.EditText passwordInput, android.widget.Switch autoConnectSwitch, android.widget.EditText hostInput, android.widget.EditText nameInput, String[] serverIds, android.widget.Spinner serverSpinner, String[] presetIds, android.widget.Spinner presetSpinner, android.widget.EditText optionInput) {
            this.activity = activity;
            this.callsignInput = callsignInput;
            this.portInput = portInput;
            this.passwordInput = passwordInput;
            this.autoConnectSwitch = autoConnectSwitch;
            this.hostInput = hostInput;
            this.nameInput = nameInput;
            this.serverIds = serverIds;
            this.serverSpinner = serverSpinner;
            this.presetIds = presetIds;
            this.presetSpinner = presetSpinner;
            this.optionInput = optionInput;
        }

        @Override
        public final void onClick(android.view.View v) {
            MainActivity.onConnectClick(activity, callsignInput, portInput, passwordInput, autoConnectSwitch, hostInput, nameInput, serverIds, serverSpinner, presetIds, presetSpinner, optionInput, v);
        }
    }
