package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.co.erin.videoplayer.R;

/**
 * 정형화된 라벨 대화상자
 */
public class MessageDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private DialogInterface.OnClickListener clickListener;
    private DialogInterface.OnCancelListener cancelListener;

    private View customView = null;

    public static MessageDialog newInstance(int titleId, int messageId, int positiveId, int negativeId, boolean cancelable) {
        MessageDialog dialog = new MessageDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_TITLE_RES_ID", titleId);
        bundle.putInt("BUNDLE_MESSAGE_RES_ID", messageId);
        bundle.putInt("BUNDLE_POSITIVE_BUTTON_RES_ID", positiveId);
        bundle.putInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", negativeId);
        bundle.putBoolean("BUNDLE_CANCELABLE", cancelable);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null)
            cancelListener.onCancel(dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (clickListener != null)
            clickListener.onClick(dialog, which);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        int titleId = bundle.getInt("BUNDLE_TITLE_RES_ID", 0);
        int messageId = bundle.getInt("BUNDLE_MESSAGE_RES_ID", 0);
        String message = bundle.getString("BUNDLE_MESSAGE_STRING", "");
        int positiveId = bundle.getInt("BUNDLE_POSITIVE_BUTTON_RES_ID", 0);
        int negativeId = bundle.getInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", 0);
        boolean cancelable = bundle.getBoolean("BUNDLE_CANCELABLE", true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);

        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        if (messageId != 0) {
            builder.setMessage(messageId);
        }
        if (!message.isEmpty()) {
            builder.setMessage(message);
        }
        if (customView != null) {
            // A dialog rebuilt after a rotation takes the view back from the one it replaces.
            if (customView.getParent() != null) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            builder.setView(customView);
        }
        if (positiveId != 0) {
            builder.setPositiveButton(positiveId, this);
        }
        if (negativeId != 0) {
            builder.setNegativeButton(negativeId, this);
        }

        builder.setCancelable(cancelable);

        return builder.create();
    }

    /**
     * 클릭 리스너를 설정한다.
     *
     * @param listener the OnClickListener to be used.
     */
    public void setClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * 대화창 닫기 시 호출되는 리스너 설정
     *
     * @param cancelListener the {@link DialogInterface.OnCancelListener} to use.
     */
    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * 메시지를 텍스트 문자열로 요청하는 대화상자
     *
     * @param titleResId    대화상자 제목
     * @param messageString 메시지 텍스트
     * @param positiveResId 긍정 버튼
     * @param negativeResId 부정 버튼
     * @param cancelable    취소 가능 여부
     * @return 대화 창 객체
     */
    public static MessageDialog newInstanceWithMessage(int titleResId, String messageString, int positiveResId, int negativeResId, boolean cancelable) {
        MessageDialog dialog = new MessageDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_TITLE_RES_ID", titleResId);
        bundle.putString("BUNDLE_MESSAGE_STRING", messageString);
        bundle.putInt("BUNDLE_POSITIVE_BUTTON_RES_ID", positiveResId);
        bundle.putInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", negativeResId);
        bundle.putBoolean("BUNDLE_CANCELABLE", cancelable);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * 메시지를 리소스로 요청하는 대화상자
     *
     * @param titleResId    대화상자 제목
     * @param messageResId  메시지 리소스 문자열
     * @param customView    커스텀 화면 표시 뷰
     * @param positiveResId 긍정 버튼
     * @param negativeResId 부정 버튼
     * @param cancelable    취소 가능 여부
     * @return 대화 창 객체
     */
    public static MessageDialog newInstanceWithView(int titleResId, int messageResId, View customView, int positiveResId, int negativeResId, boolean cancelable) {
        MessageDialog dialog = new MessageDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_TITLE_RES_ID", titleResId);
        bundle.putInt("BUNDLE_MESSAGE_RES_ID", messageResId);
        bundle.putInt("BUNDLE_POSITIVE_BUTTON_RES_ID", positiveResId);
        bundle.putInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", negativeResId);
        bundle.putBoolean("BUNDLE_CANCELABLE", cancelable);
        dialog.customView = customView;
        // The view and the listeners can't be saved in the arguments, so the fragment is kept
        // across a rotation with them.
        dialog.setRetainInstance(true);
        dialog.setArguments(bundle);
        return dialog;
    }
}
