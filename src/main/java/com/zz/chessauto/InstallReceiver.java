/*
 * Handles install-session status broadcasts. For a pending-user-action status it starts the
 * confirmation Intent carried in the extras; every other status ends in a long Toast, and each
 * status is also logged to Diag.
 */
package com.zz.chessauto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/**
 * PackageInstaller 安装会话的状态回执：需要用户确认时拉起系统安装确认页，其余状态弹 Toast 提示。
 */
public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        // A missing status extra defaults to STATUS_FAILURE and so falls through to the generic
        // failure message.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Diag.log("安装回执 status=" + status + (msg == null ? "" : " · " + msg));

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // 需要用户确认：拉起系统给出的安装确认页
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) {
                toast(ctx, "系统没有给出安装确认页，请手动到「下载」目录安装");
                return;
            }
            // NEW_TASK is needed because a receiver's context is not an Activity.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { ctx.startActivity(confirm); } catch (Throwable t) {
                toast(ctx, "打不开系统安装页：" + t);
            }
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            toast(ctx, "已更新到新版，请重新打开象棋助手");
            return;
        }
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            toast(ctx, "已取消更新");
            return;
        }
        // Any status not handled above, including every failure code, is reported with its number
        // and any message.
        toast(ctx, "更新失败（状态 " + status + "）"
                + (msg != null ? "：" + msg : ""));
    }

    private void toast(Context ctx, String text) {
        // Errors from showing the Toast are swallowed so the receiver itself never throws.
        try { Toast.makeText(ctx, text, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
    }
}
