/*
 * Feeds InstallReceiver intents that carry PackageInstaller status extras and checks how it
 * answers. A pending user action with an EXTRA_INTENT starts that intent. Each other case shows a
 * toast whose exact text is compared.
 */
package com.zz.chessauto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 安装回执：要确认就拉起确认页，其余状态各一条 Toast。 */
@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends one status with an optional message and returns the newest toast text.
     */
    String toastFor(int status, String msg) {
        new InstallReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, msg));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void eachStatusIsAnswered() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        new InstallReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // The receiver starts the activity from a non-activity context, which Android allows only
        // with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("已更新到新版，请重新打开象棋助手", toastFor(PackageInstaller.STATUS_SUCCESS, null));
        assertEquals("已取消更新", toastFor(PackageInstaller.STATUS_FAILURE_ABORTED, null));
        // On failure the numeric status (STATUS_FAILURE_INVALID is 4) and the installer's message
        // both go into the text.
        assertEquals("更新失败（状态 4）：空间不足", toastFor(PackageInstaller.STATUS_FAILURE_INVALID, "空间不足"));
        assertEquals("系统没有给出安装确认页，请手动到「下载」目录安装",
                toastFor(PackageInstaller.STATUS_PENDING_USER_ACTION, null));
    }
}
