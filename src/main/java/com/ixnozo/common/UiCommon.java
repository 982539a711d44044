/*
 * Starts the camera app so that it saves a photo to a given file path; the result comes back to
 * the fragment or activity under requestCode. When Env.isLowVersion is true, a plain file Uri is
 * used; otherwise the path is wrapped in a FileProvider content Uri.
 */
package com.ixnozo.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixnozo.Activity.MyApplication;

import java.io.File;

public class UiCommon {

  public static void doTakePhoto(Fragment fg, int requestCode, String strPath) {
    if (Env.isLowVersion()) {
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      Uri imageUri = Uri.fromFile(new File(strPath));
      intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
      fg.startActivityForResult(intent, requestCode);
    } else {
      // The fragment must be attached, because getActivity() supplies the context used to build
      // the authority.
      Context ac = fg.getActivity();
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      File file = new File(strPath);
      Uri uriForFile = null;
      // The authority must match a FileProvider declared for this package, and the file must lie
      // under one of its configured paths, or getUriForFile throws.
      String descrip = ac.getApplicationContext().getPackageName() + ".fileprovider";
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        uriForFile = FileProvider.getUriForFile(MyApplication.getInstance().getApplicationContext(), descrip, file);
      } else {
        uriForFile = Uri.fromFile(file);
      }
      intent.putExtra("orientation", 0);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
      fg.startActivityForResult(intent, requestCode);
    }
  }

  public static void doTakePhoto(FragmentActivity fg, int requestCode, String strPath) {
    if (Env.isLowVersion()) {
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      Uri imageUri = Uri.fromFile(new File(strPath));
      intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
      fg.startActivityForResult(intent, requestCode);
    } else {
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      File file = new File(strPath);
      Uri uriForFile = null;
      String descrip = fg.getApplicationContext().getPackageName() + ".fileprovider";
      // This overload has no SDK check and always uses FileProvider outside the low-version
      // branch.
      uriForFile = FileProvider.getUriForFile(fg, descrip, file);
      intent.putExtra("orientation", 0);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
      fg.startActivityForResult(intent, requestCode);
    }
  }

}
