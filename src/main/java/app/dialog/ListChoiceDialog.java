/*
 * Shows a titled list of strings in an AlertDialog built from its argument Bundle. newInstance
 * packs the title, items and preselected index. onCreateDialog reads them back and fills the list
 * through createAdapter, which subclasses may override. Each pick reaches onClick, which forwards
 * it to the listener or else dismisses. Arguments survive fragment recreation but the listener
 * field does not, so it must be set again.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.co.erin.videoplayer.R;

/**
 * 정형화된 목록 대화상자
 */
public class ListChoiceDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Null until setClickListener is called; onClick checks it to choose between forwarding and
     * dismissing.
     */
    private DialogInterface.OnClickListener clickListener;

    /**
     * The single-choice flag is always stored as true, so dialogs made here render radio rows.
     */
    public static ListChoiceDialog newInstance(int resId, String[] array, int selectedIndex) {
        ListChoiceDialog dialog = new ListChoiceDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("BUNDLE_SINGLE_CHOICE", true);
        bundle.putInt("BUNDLE_TITLE_RES_ID", resId);
        bundle.putStringArray("BUNDLE_ARRAY", array);
        bundle.putInt("BUNDLE_SELECTED_INDEX", selectedIndex);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With a listener set, dismissing is left to that listener; without one, any pick closes
        // the dialog.
        if (clickListener != null) {
            clickListener.onClick(dialog, which);
        } else {
            dialog.dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);
        Bundle bundle = getArguments();
        // Without arguments the dialog has neither a title nor a list.
        if (bundle == null)
            return builder.create();

        int resId = bundle.getInt("BUNDLE_TITLE_RES_ID", 0);
        String[] array = bundle.getStringArray("BUNDLE_ARRAY");
        int selectedIndex = bundle.getInt("BUNDLE_SELECTED_INDEX");
        // Defaults to false when absent, which selects the plain row layout.
        boolean isSingleChoice = bundle.getBoolean("BUNDLE_SINGLE_CHOICE", false);

        // 제목 설정
        if (resId != 0) {
            builder.setTitle(resId);
        }

        // 표시할 목록
        if (array != null && array.length > 0) {
            // A null or empty array adds no list. Only the single-choice branch also tells the
            // adapter which row to check.
            if (isSingleChoice) {
                ChoiceAdapter adapter = createAdapter(getContext(), array, true);
                adapter.setSelectedIndex(selectedIndex);
                builder.setSingleChoiceItems(adapter, selectedIndex, this);
            } else {
                ChoiceAdapter adapter = createAdapter(getContext(), array, false);
                builder.setSingleChoiceItems(adapter, selectedIndex, this);
            }
        }

        return builder.create();
    }

    /**
     * 클릭 리스너를 설정한다.
     */
    public void setClickListener(DialogInterface.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * 파생 클래스에서 커스텀한 어댑터 생성 메서드
     *
     * @param context  the current context for the adapter.
     */
    protected ChoiceAdapter createAdapter(Context context, String[] array, boolean isSingleChoice) {
        // Both branches of onCreateDialog build their adapter through this hook.
        return new ChoiceAdapter(context, array, isSingleChoice);
    }

    protected class ChoiceAdapter extends ArrayAdapter<String> {
        /**
         * Stays 0 unless setSelectedIndex is called.
         */
        private int selectedIndex;

        public ChoiceAdapter(@NonNull Context context, String[] array, boolean isSingleChoice) {
            super(context,
                    isSingleChoice ? R.layout.dlg_item_single_choice : R.layout.dlg_item,
                    android.R.id.text1,
                    array);
        }

        void setSelectedIndex(int index) {
            selectedIndex = index;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Recycled rows keep their previous checked state, so it is set again for every
            // position.
            View view = super.getView(position, convertView, parent);

            // 라디오 버튼의 상태를 위치에 해당하게 변경한다.
            View buttonView = view.findViewById(android.R.id.text1);
            // For example, with selectedIndex 2 only the row at position 2 is checked and all
            // others are cleared. Views that are not a RadioButton are left untouched.
            if (buttonView instanceof RadioButton) {
                ((RadioButton) buttonView).setChecked(position == selectedIndex);
            }

            return view;
        }
    }
}
