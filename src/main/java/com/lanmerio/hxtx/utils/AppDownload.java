/*
 * Downloads an updated APK over HTTP and hands it to the system package installer, showing
 * progress in a dialog. StartDownloadApp opens the progress dialog, and that starts a background
 * thread. The thread never touches views. It posts messages to the Handler built in CreateHandle,
 * which updates the progress bar, shows toasts or launches the installer on the handler's own
 * thread. The fields gProgressbar, gAlertDialog, gDownFile and gCancelUpdate link the dialog, the
 * worker thread and the install step, so the dialog must exist before the download starts.
 */
package com.lanmerio.hxtx.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanmerio.hxtx.asynctask.HandlerCallback;
import com.lanmerio.hxtxjx.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppDownload {
    private PackageInfo gPackageInfo = null;
    private String gApkName = "";
    /**
     * Message codes dispatched in CreateHandle; DOWNLOAD_ING carries a percentage in arg1,
     * SHOW_LOG and NO_SDCARD carry text in obj, and CREATE_APP and SHOW_DIALOG only trigger an
     * action.
     */
    private static final int DOWNLOAD_ING = 301;
    private static final int CREATE_APP = 303;
    private static final int SHOW_DIALOG = 304;
    public String gDownAppUrl;
    public String gNewVer;
    /**
     * "1" makes the notice dialog a forced update with no postpone button; any other value allows
     * postponing.
     */
    public String gIsMust;

    private Context gContext;
    private static final int NO_SDCARD=305;
    private static final int SHOW_LOG=101;
    public AlertDialog gAlertDialog;
    public ProgressBar gProgressbar;
    /**
     * Set by the cancel button on the dialog's thread and checked by the download loop after each
     * chunk; once true, the loop stops and the installer is not launched.
     */
    private boolean gCancelUpdate = false;
    /**
     * Points first at the download directory, then at the APK file itself, which CreateApp reads
     * after the worker has finished writing it.
     */
    private File gDownFile;
    private String gSavePath;
    private Handler gHandler;
    public Looper gLooper;
    public HandlerCallback gHandlerCallback;

    /**
     * The no-argument Handler built here binds to the looper of the thread that runs this
     * constructor, so constructing on the UI thread lets the handler update views.
     */
    public AppDownload(Context pContext, String pNewVer, String pIsMust, String pDownURL, HandlerCallback pHandlerCallback) {
        this.gContext = pContext;
        this.gLooper = gContext.getMainLooper();
		gHandler = CreateHandle();
        this.gNewVer = pNewVer;
        this.gIsMust = pIsMust;
        this.gDownAppUrl = pDownURL;
        this.gApkName = "hxtx";
        this.gHandlerCallback = pHandlerCallback;
    }
    /**
     * Runs every reaction to the worker thread's messages on the handler's thread, because views
     * and dialogs may only be touched there.
     */
    public Handler CreateHandle() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case DOWNLOAD_ING:
                        try {
                            // The value is a whole percentage computed by the worker, e.g. 50 when
                            // half the expected bytes have arrived.
                            gProgressbar.setProgress(msg.arg1);
                        } catch (Exception ex) {
                        }
                        break;
                    case CREATE_APP:
                        try {
                            CreateApp();
                        } catch (Exception ex) {
                            // If starting the installer fails, the error text is shown and the
                            // progress dialog is closed so it does not stay open with nothing
                            // running.
                            Toast.makeText(gContext, ex.toString(), Toast.LENGTH_SHORT).show();
                            gAlertDialog.dismiss();
                        }
                        break;
                    case SHOW_DIALOG:
                        try {
                            ShowNoticeDialog();
                        } catch (Exception ex) {
                        }
                        break;
                    case SHOW_LOG:
                        try {
                            Toast.makeText(gContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                        }
                        break;
                    case NO_SDCARD:
                        try {
                            Toast.makeText(gContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                            // Storage was unavailable, so the dialog opened for the download is
                            // closed along with the message.
                            gAlertDialog.dismiss();
                        } catch (Exception ex) {
                        }
                        break;
                    default:
                        break;
                }
            }
        };

    }
    /**
     * Skips the notice dialog and goes straight to the progress dialog and download.
     */
    public void StartDownloadApp() {
        ShowDownloadDialog();

    }
    private void getVersion() throws PackageManager.NameNotFoundException {
        gPackageInfo = gContext.getPackageManager().getPackageInfo("com.lanmerio.jzht", 0);
    }
    private void ShowNoticeDialog() {
        AlertDialog dlgShowBack = new AlertDialog.Builder(gContext).create();
        // A null gIsMust throws here; the SHOW_DIALOG case swallows that, so no dialog appears.
        if(gIsMust.equals("1")) {
            dlgShowBack.setTitle("软件更新");
            dlgShowBack.setMessage("您现在的版本已经无法继续使用，请立即更新！");
            dlgShowBack.setButton(AlertDialog.BUTTON_POSITIVE, "立即更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ShowDownloadDialog();
                }
            });
            // Outside touches close neither variant; in the forced variant the single button leads
            // only to the download.
            dlgShowBack.setCanceledOnTouchOutside(false);
            dlgShowBack.show();
        } else {
            dlgShowBack.setTitle("软件更新");
            dlgShowBack.setMessage("检测到新版本，立即更新吗？");
            dlgShowBack.setButton(AlertDialog.BUTTON_POSITIVE, "立即更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ShowDownloadDialog();
                }
            });
            dlgShowBack.setButton(AlertDialog.BUTTON_NEGATIVE, "稍后更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Only the postpone path reports back through gHandlerCallback, with a null
                    // first argument and "ok"; nothing else in this class calls it.
                    gHandlerCallback.Callback(null, "ok");
                }
            });
            dlgShowBack.setCanceledOnTouchOutside(false);
            dlgShowBack.show();
            // getButton returns the button only after show(), so the colour is applied afterwards.
            Button btnNegative = dlgShowBack.getButton(AlertDialog.BUTTON_NEGATIVE);
            btnNegative.setTextColor(gContext.getResources().getColor(R.color.color_txt_font));
        }
    }
    private void ShowDownloadDialog() {
        AlertDialog.Builder vBuilder = new AlertDialog.Builder(gContext);
        vBuilder.setTitle("正在更新..");
        View vLayout = LayoutInflater.from(gContext).inflate(R.layout.progressbar_setting, null);
        gProgressbar= (ProgressBar) vLayout.findViewById(R.id.progress_bar);
        vBuilder.setView(vLayout);
        gAlertDialog=vBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The dialog closes at once, but the worker stops only when it next checks the
                // flag after its current chunk.
                gCancelUpdate = true;
            }
        }).create();
        gAlertDialog.setCanceledOnTouchOutside(false);
        gAlertDialog.show();
        // Started only after gProgressbar and gAlertDialog are assigned, because the worker's
        // messages use both.
        DownLoad();
    }

    private void DownLoad() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection vConn = null;
                FileOutputStream fos = null;
                try {
                    // When external storage is not mounted, nothing is downloaded and NO_SDCARD
                    // closes the dialog. This applies even where the file would go to internal
                    // storage.
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        // the installer reads it through the FileProvider from 24 on: kept in the app's own files there
                        gSavePath = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? gContext.getFilesDir() : Environment.getExternalStorageDirectory())+"/download";
                        URL vUrl = new URL(gDownAppUrl);
                        vConn = (HttpURLConnection) vUrl.openConnection();
                        vConn.connect();
                        // The total byte count that each progress percentage is measured against.
                        int fileSize = vConn.getContentLength();
                        InputStream is = vConn.getInputStream();
                        gDownFile = new File(gSavePath);
                        // Creates the download directory, with any missing parents, before the
                        // file is opened inside it.
                        if (!gDownFile.exists()) {
                            gDownFile.mkdirs();
                        }
                        gDownFile = new File(gSavePath +"/"+ gApkName +".apk");
                        // Removes any earlier copy so the new download starts from an empty file.
                        if(gDownFile.exists()) {
                            gDownFile.delete();
                        }
                        fos = new FileOutputStream(gDownFile,false);
                        int count = 0;
                        byte buf[] = new byte[1024];
                        // Each pass reads up to 1024 bytes and posts the running percentage. It
                        // stops on end of stream or once gCancelUpdate is set. E.g. 512000 of
                        // 1024000 bytes gives (512000/1024000)*100 = 50.
                        do{
                            int numread = is.read(buf);
                            count += numread;
                            gHandler.sendMessage(ComFunc.GetMessage(DOWNLOAD_ING,(int)(((float)count/fileSize)*100)));
                            if (numread <= 0){
                                break;
                            }
                            fos.write(buf, 0, numread);
                        }while (!gCancelUpdate);
                        fos.close();
                        is.close();
                        // A cancelled download leaves the partial file on disk but never reaches
                        // the installer.
                        if (!gCancelUpdate)
                            gHandler.sendMessage(ComFunc.GetMessage(CREATE_APP));
                    } else {
                        gHandler.sendMessage(ComFunc.GetMessage(NO_SDCARD, "您没有安装SD卡，不能进行下载！"));
                    }
                } catch (Exception ex) {
                    gHandler.sendMessage(ComFunc.GetMessage(SHOW_LOG, ex.getMessage()));
                } finally {
                    // Closes the file again if an exception skipped the earlier close, and always
                    // releases the HTTP connection.
                    try {
                        if (fos != null) fos.close();
                    } catch (IOException ex) {
                    }
                    if (vConn != null) vConn.disconnect();
                }
            }
        }).start();

    }
    /**
     * Opens the downloaded APK with the package installer; gDownFile must already point at the
     * finished file.
     */
    private void CreateApp() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Required because the context here need not be an Activity, and starting an activity from
        // a non-Activity context needs a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a FileProvider declared for the app, and the file must lie
            // in a path that provider exposes. Otherwise getUriForFile throws, and the CREATE_APP
            // case reports that as a toast.
            Uri vUri = FileProvider.getUriForFile(gContext, "com.lanmerio.hxtxjx.fileProvider",
                    gDownFile);
            i.setDataAndType(vUri, "application/vnd.android.package-archive");
            // Lets the installer read the content URI without any storage permission of its own.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Below Android N a plain file URI to the external-storage copy is passed directly.
            i.setDataAndType(Uri.parse("file://" + gDownFile.toString()),
                    "application/vnd.android.package-archive");
        }
        gContext.startActivity(i);
    }
}
