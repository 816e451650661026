// Stand-in for EasyPhotoPicker's EasyImage (pl.aprilapps.easyphotopicker): a chooser of the gallery
// and the camera; the picked image comes back to the callbacks as a file under cacheDir/EasyImage/.
// The camera writes through the app's FileProvider (authority = package name, cache path).
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * Opens a gallery chooser that also offers camera capture, packing the caller's type into the low
 * byte of the request code (type 3 gives 0x3E03). A result carrying a data URI is copied into a
 * new cache file; one without is taken as the static cameraFile, and an empty camera file is
 * reported as an error.
 */
public class EasyImage {
    public enum ImageSource { GALLERY, DOCUMENTS, CAMERA }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagesPicked(List<File> imageFiles, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    // The low byte of the request code carries the caller's type.
    private static final int REQUEST_PICK = 0x3E00;
    private static File cameraFile;

    private static File newFile(Context context) {
        File dir = new File(context.getCacheDir(), "EasyImage");
        dir.mkdirs();
        return new File(dir, "image_" + System.currentTimeMillis() + ".jpg");
    }

    public static void openChooserWithGallery(Fragment fragment, String chooserTitle, int type) {
        Context context = fragment.requireContext();
        cameraFile = newFile(context);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getPackageName(), cameraFile))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), chooserTitle)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        fragment.startActivityForResult(chooser, REQUEST_PICK | (type & 0xFF));
    }

    /** Results of other requests are left alone. */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        if ((requestCode & ~0xFF) != REQUEST_PICK) return;
        int type = requestCode & 0xFF;
        Uri uri = data == null ? null : data.getData();
        ImageSource source = uri == null ? ImageSource.CAMERA : ImageSource.GALLERY;
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(source, type);
            return;
        }
        File file = uri == null ? cameraFile : newFile(activity);
        try {
            if (uri != null) {
                try (InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
            } else if (file == null || file.length() == 0) {
                throw new FileNotFoundException("The camera wrote no picture");
            }
        } catch (Exception e) {
            callbacks.onImagePickerError(e, source, type);
            return;
        }
        callbacks.onImagesPicked(Collections.singletonList(file), source, type);
    }
}
