/*
 * Helpers for files, formatting and intents. clearCache deletes the internal and external cache
 * directories through deleteRecursively. getFolderSize walks a tree the same way to total its
 * bytes, and formatFileSize turns that total into text. The remaining methods show a permission
 * dialog that leads to settings, wrap keyword matches in red font tags, and open the dialer.
 */
package com.ralbetor.edu.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.ralbetor.edu.android.R;

import java.io.File;

public class SystemUtil {
    /**
     * The cache directories themselves are deleted as well as their contents, because
     * deleteRecursively ends by deleting its argument.
     */
    public static void clearCache(Context context) {
        File cacheDir = context.getCacheDir();
        System.out.println("getCacheDir " + cacheDir.getPath());
        deleteRecursively(cacheDir);
        File externalCacheDir = context.getExternalCacheDir();
        System.out.println("getExternalCacheDir " + externalCacheDir.getPath());
        deleteRecursively(externalCacheDir);
    }

    /**
     * Depth-first: children are deleted before their directory, because a directory that still has
     * entries can't be deleted. A null listFiles result, from an I/O error or an unreadable
     * directory, skips the children. Failed deletes are ignored.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i]);
                }
            }
        }
        file.delete();
    }

    /**
     * Sums file lengths in bytes over the whole tree. A directory's own entry adds nothing, and an
     * unreadable directory counts as 0.
     */
    public static long getFolderSize(File file) {
        long size = 0;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) { //递归
                    size += getFolderSize(files[i]);
                }
            }
        } else { //如果是文件则直接返回其大小,以字节为单位
            size = file.length();
        }
        return size;
    }

    /**
     * Below 1024 it prints bytes, below 1024² kB, and otherwise MB. Exact multiples drop the
     * decimals, e.g. 2048 gives "2kB", 1536 gives "1.50kB" and 3145728 gives "3MB". String.format
     * uses the default locale, so the decimal separator can differ.
     */
    public static String formatFileSize(long fileLength) {
        long unit = 1024;
        if (fileLength == 0) {
            return "0kB";
        }
        if (fileLength < unit) {
            return fileLength + "Byte";
        }
        unit *= unit;
        if (fileLength < unit) {
            if (fileLength % 1024 == 0) {
                return fileLength / 1024 + "kB";
            } else {
                return String.format("%.2f", fileLength * 1.0 / 1024) + "kB";
            }
        }
        if (fileLength % unit == 0) {
            return fileLength / unit + "MB";
        } else {
            return String.format("%.2f", fileLength * 1.0 / unit) + "MB";
        }
    }

    public static void showPermissionDialog(Activity activity, String message, boolean isFinished) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.request_permission)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // isFinished decides whether cancelling also closes the activity. The
                        // dialog is not cancelable, so one of the two buttons must be pressed to
                        // close it.
                        if (isFinished) {
                            activity.finish();
                        }
                    }
                })
                .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 打开应用设置页面
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                        // Opens the system list of applications; the result returns to the
                        // activity's onActivityResult with request code 777.
                        activity.startActivityForResult(intent, 777);
                    }
                })
                .setMessage(message)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * 给文本中关键字的颜色变红
     */
    public static Spanned highlightKeyword(String text, String keyword) {
        // An empty or null keyword returns the text parsed as HTML with nothing highlighted.
        if (TextUtils.isEmpty(keyword)) {
            return Html.fromHtml(text);
        }
        String lowerKeyword = keyword.toLowerCase();
        String lowerCase = text.toLowerCase();
        String html = text;
        int index = 0;
        // Total width of one inserted tag pair plus the keyword, used to jump the search past each
        // match.
        int length = ("<font color=\"#ff0000\">" + keyword + "</font>").length();
        // Matching ignores case but keeps the original casing inside the tag. The lowercase copy
        // is rebuilt after each insertion so its indices line up with html. For text "Abc" and
        // keyword "b" the match at 1 is wrapped, and the search restarts at 31, which is the "c".
        while ((index = lowerCase.indexOf(lowerKeyword, index)) != -1) {
            html = html.substring(0, index)
                    + "<font color=\"#ff0000\">"
                    + html.substring(index, keyword.length() + index)
                    + "</font>"
                    + html.substring(keyword.length() + index);
            lowerCase = html.toLowerCase();
            index += length;
        }
        return Html.fromHtml(html);
    }

    public static void dialPhone(Context context, String phone) {
        // The tel: URI opens the dialer with the number filled in, without placing the call.
        // NEW_TASK lets a Context that is not an Activity start it.
        Intent intent = new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
