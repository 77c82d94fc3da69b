/*
 * A dialog that cannot be canceled asks for a port number and passes it to the hosting settings
 * activity. It does so when the user enters a valid value and presses OK, or when the application
 * reports a positive port through the listener registered between onStart and onStop. A reported
 * port is kept in the arguments bundle, so onResume can finish at once if the application still
 * reports that same port. Tip visibility changes go through a main-looper handler that holds the
 * dialog weakly. The positive and neutral buttons get view listeners in onStart, so pressing them
 * does not close the dialog by itself.
 */
package me.fenmedor.brevent.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.Objects;

import me.fenmedor.brevent.R;

public class AdbPortDialog extends BaseDialogFragment implements
        View.OnClickListener, DialogInterface.OnClickListener, TlsPortManager.PortListener {

    /**
     * Created in onCreate, and setTipVisible relies on it, so port callbacks arriving before
     * onCreate would have no handler to post to.
     */
    private AdbPortHandler handler;

    /**
     * These are captured in onStart and cleared in onStop, and onClick(View) compares the clicked
     * view against them, so outside that window neither branch matches.
     */
    private View positiveButton;
    private View neutralButton;

    public AdbPortDialog() {
        super();
        // An empty bundle makes getArguments non-null for the port that onPortChanged stores and
        // onResume reads back.
        setArguments(new Bundle());
        setCancelable(false);
    }

    /**
     * Returns false at the first field that is empty, or at the port field whose text the port
     * check rejects, and moves focus there so the user sees which input to fix.
     */
    private boolean validatePort(int... ids) {
        for (int id : ids) {
            EditText editText = getDialog().findViewById(id);
            String value = editText.getText().toString();
            if (TextUtils.isEmpty(value)) {
                editText.requestFocus();
                return false;
            }
            if (id == R.id.adb_port && !PortUtils.isValidPortText(value)) {
                editText.requestFocus();
                return false;
            }
        }
        return true;
    }

    private void saveFields() {
        saveTexts(R.id.adb_port);
    }

    private String getFieldText(int id) {
        return ((EditText) getDialog().findViewById(id)).getText().toString();
    }

    @Override
    public void onPortChanged(int port) {
        Dialog dialog = getDialog();
        // A non-positive port, or a missing dialog, only shows the tip; for example, port 0 posts
        // a message that makes the tip visible.
        if (port <= 0 || dialog == null) {
            setTipVisible(true);
        } else {
            setTipVisible(false);
            // Remembered so onResume can accept the port on return if the application still
            // reports the same value.
            getArguments().putInt("tls-port", port);
            EditText editText = dialog.findViewById(R.id.adb_port);
            // Only an empty field is filled, so text the user typed is not overwritten.
            if (editText != null && editText.getText().toString().isEmpty()) {
                editText.setText(String.valueOf(port));
            }
            // While stopped, the activity is not updated here; the port stored above lets onResume
            // finish later.
            if (!isStopped()) {
                ((AdbSettingsActivity) getActivity()).setAdbPort(port);
                dismiss();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        int port = getArguments().getInt("tls-port", -1);
        TlsPortApplication application = (TlsPortApplication) getActivity().getApplication();
        // Finishes only when the remembered port passes the validity check and still equals the
        // application's current port; the default -1 marks that nothing was stored.
        if (PortUtils.isValidPort(port) && port == application.getTlsPort()) {
            ((AdbSettingsActivity) getActivity()).setAdbPort(port);
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        TlsPortApplication application = (TlsPortApplication) getActivity().getApplication();
        // Registered here and removed in onStop, so port callbacks reach this dialog only while it
        // is started.
        application.setPortListener(this);
        AlertDialog dialog = (AlertDialog) getDialog();
        positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // Replacing the button listeners stops the dialog from closing on its own, so
        // onClick(View) can reject invalid input and keep it open.
        positiveButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);
    }

    @Override
    public void onStop() {
        TlsPortApplication application = (TlsPortApplication) getActivity().getApplication();
        application.setPortListener(null);
        positiveButton = null;
        neutralButton = null;
        super.onStop();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the negative button is wired to this callback; it keeps the typed text and tells
        // the activity that entry was canceled.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            saveFields();
            ((AdbSettingsActivity) getActivity()).onAdbPortCanceled();
            dismiss();
        }
    }

    public void setTipVisible(boolean visible) {
        // Posts a message with what 0 and the flag as obj, so the view change runs on the main
        // looper whatever thread calls this.
        handler.obtainMessage(0, Boolean.valueOf(visible)).sendToTarget();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new AdbPortHandler(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = DialogFactory.createBuilder(getActivity());
        builder.setTitle(getString(R.string.brevent) + " 4.2.9");
        builder.setView(R.layout.fragment_adb_port);
        // Null listeners here; onStart attaches view listeners to these two buttons instead.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNeutralButton(R.string.brevent_service_open_development, null);
        builder.setNegativeButton(android.R.string.cancel, this);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        DebugLog.d("will validate adb_port");
        // OK needs text that passes validatePort before it is parsed; for example, "5555" gives
        // setAdbPort(5555) and closes the dialog.
        if (Objects.equals(view, positiveButton) && validatePort(R.id.adb_port)) {
            saveFields();
            String port = getFieldText(R.id.adb_port);
            ((AdbSettingsActivity) getActivity()).setAdbPort(Integer.parseInt(port));
            dismiss();
        } else if (Objects.equals(view, neutralButton)) {
            saveFields();
            ((BreventBaseApplication) getActivity().getApplication()).openDevelopmentSettings();
        }
    }

    /**
     * Holds the fragment only through a weak reference, so a pending message does not keep it
     * alive; stale or early messages are dropped.
     */
    static class AdbPortHandler extends Handler {

        private final WeakReference<AdbPortDialog> fragmentRef;

        AdbPortHandler(AdbPortDialog fragment) {
            super(fragment.getActivity().getMainLooper());
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AdbPortDialog fragment = fragmentRef.get();
            if (fragment == null || fragment.isStopped()) {
                return;
            }
            Dialog dialog = fragment.getDialog();
            if (dialog == null) {
                return;
            }
            if (msg.what == 0) {
                View tip = dialog.findViewById(R.id.adb_port_tip);
                if (tip == null) {
                    return;
                }
                if (Boolean.TRUE.equals(msg.obj)) {
                    tip.setVisibility(View.VISIBLE);
                } else {
                    tip.setVisibility(View.GONE);
                }
            }
        }
    }

}
