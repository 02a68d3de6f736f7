/*
 * Lets the user pick a picture from the gallery or take one with the camera, shows it in a crop
 * view, and on confirmation returns the cropped area as a JPEG file path. onCreate reads the
 * source from the intent extras and launches the picker, or on recreation redraws the picture kept
 * in saved state. onActivityResult loads the chosen picture: gallery images are read whole from
 * their Uri, while camera files are decoded at reduced size and turned upright from their EXIF
 * orientation. The positive button then crops and saves, or re-launches the picker after a load
 * error. Dialog and image-download callbacks give a second route that loads an image from a URL
 * after the user confirms.
 */
package com.belrinia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lyft.android.scissors.CropView;
import com.belrinia.imagezoom.TouchImageView;
import com.belrinia.utility.RPUtility;
import com.belrinia.views.RPSquareProgressDialog;
import com.belrinia.views.RPSquareTwoButtonDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * The activity is its own listener for both buttons, for the dismiss and cancel of its dialogs,
 * and for the application's image-download callbacks.
 */
public class RPUploadRoundedImageActivity extends Activity implements View.OnClickListener, DialogInterface.OnDismissListener,
        DialogInterface.OnCancelListener, RPApplication.VolleyImageDownloadListener {

    /**
     * Extras key whose value must be IMAGE_REQUEST_FROM_CAMERA or IMAGE_REQUEST_FROM_GALLERY; the
     * same value is used as the startActivityForResult request code, which is how onActivityResult
     * picks its branch.
     */
    public static final String PROFILE_REQUEST_CODE = "rpupload_image_request_code";
    /**
     * Result extra key under which the absolute path of the saved cropped JPEG is returned.
     */
    public static final String UPLOAD_IMAGE_PATH = "upload_image_path_intent_key";
    public static final int IMAGE_REQUEST_FROM_CAMERA = 1;
    public static final int IMAGE_REQUEST_FROM_GALLERY = 0;
    public static final int IMAGE_REQUEST = 10;
    private static final int MAX_IMAGE_WIDTH = 400;

    private RPApplication application;
    /**
     * Starts as gallery and is replaced in onCreate; getInt returns 0, which is gallery, when the
     * key is absent.
     */
    private int imageRequestCode = IMAGE_REQUEST_FROM_GALLERY;
    private CropView cropImageView;
    private TouchImageView imageViewUpload = null;
    private RelativeLayout imageViewContainer = null;
    private RelativeLayout cropLayer = null;
    private RelativeLayout topLayer = null;
    /**
     * Set only on the camera route, to the file the camera writes into; it is kept across
     * recreation.
     */
    private File imageFile = null;
    /**
     * Set only after a gallery image has loaded successfully; it is kept across recreation.
     */
    private Uri imageUri = null;
    /**
     * When true the positive button re-launches the picker instead of cropping;
     * displayErrorMessage sets it and each successful load clears it.
     */
    private boolean isInValidImage = false;
    private Button btPositiveButton = null;
    /**
     * URL that the download confirmation starts loading; it is only read in onDismiss, and nothing
     * is loaded while it is null.
     */
    private String imageUrl = null;
    /**
     * Dialog type passed to setupTWoButtonDialog and matched again in onDismiss to recognise the
     * download confirmation.
     */
    private static final int DIALOG_IMAGE_DOWNLOAD = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (RPApplication) getApplication();

        Bundle extras = getIntent().getExtras();
        // The request code must be read before launchMediaIntent runs further down, because it
        // selects the camera or gallery route.
        imageRequestCode = extras.getInt(PROFILE_REQUEST_CODE);
        setContentView(R.layout.activity_upload_rounded_image);

        btPositiveButton = (Button) findViewById(R.id.bt_upload_activity_positive);
        btPositiveButton.setOnClickListener(this);

        findViewById(R.id.bt_upload_activity_negative).setOnClickListener(this);

        // setup images views for crop activity
        imageViewUpload = (TouchImageView) findViewById(R.id.image_container);
        imageViewContainer = (RelativeLayout) findViewById(R.id.rl_image_view_crop);
        topLayer = (RelativeLayout) findViewById(R.id.rl_top_container);
        cropLayer = (RelativeLayout) findViewById(R.id.image_view);
        cropImageView = (CropView) findViewById(R.id.iv_crop);
        final View v = findViewById(R.id.main_layout);


        // The listener removes itself on the first layout pass, so it runs once; the older removal
        // method is needed below Jelly Bean because removeOnGlobalLayoutListener only exists from
        // that API level on.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // On recreation the picker is not launched again. The camera file path or the picked
        // image's Uri survives, and showImage draws that picture again.
        if (savedInstanceState != null) {
            Log.i("Ripple", getClass().getName() + " onCreate savedInstanceState");
            if (savedInstanceState.containsKey("imageFile") && savedInstanceState.getString("imageFile") != null) {
                imageFile = new File(savedInstanceState.getString("imageFile"));
            }

            if (imageFile != null) {
                Log.i("Ripple ", getClass().getName() + "imageFile " + imageFile.getAbsolutePath());
            }
            // getParcelable gives null when no Uri was stored, so on the camera route only
            // imageFile is restored.
            imageUri = savedInstanceState.getParcelable("imageUri");

            // The views are already inflated at this point, so showImage can measure
            // imageViewUpload and fill the crop view.
            showImage();


        } else {
            /*
             * start image picker activity to get the image from gallery or camera
			 */
            launchMediaIntent();

        }

    }

    /**
     * Prefers the camera file over the Uri when both are set; the file is decoded at reduced size
     * and rotated, while the Uri is decoded at full size. Running out of memory closes the
     * activity without setting a result, and any other failure switches the screen into re-pick
     * mode.
     */
    private void showImage() {
        try {
            if (imageFile != null) {
                Bitmap bitmap = decodeSampledBitmapFromFile(imageFile.getAbsolutePath(), getImageWidth(imageViewUpload), getImageHeight(imageViewUpload));
                bitmap = correctOrientation(bitmap, imageFile.getAbsolutePath());
                cropImageView.setImageBitmap(bitmap);
            } else if (imageUri != null) {
                cropImageView.setImageBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri));
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            RPUtility.CCDisplayLog("Ripple showImage OutOfMemoryError");
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            displayErrorMessage();
            RPUtility.CCDisplayLog("Ripple showImage Exception");
        }

    }


    /**
     * launch media picker activity
     */
    private void launchMediaIntent() {
        // Any request code other than the two sources launches nothing and leaves the screen
        // empty.
        switch (imageRequestCode) {
            case IMAGE_REQUEST_FROM_CAMERA:
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera is given the Uri of a cache file, so it writes the full-size picture
                // there and onActivityResult reads it back from imageFile.
                imageFile = getImageFile();
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));

                try {
                    startActivityForResult(cameraIntent, imageRequestCode);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    RPUtility.DisplayRippleToastMessage(getApplicationContext(), "No Camera found");
                    finish();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case IMAGE_REQUEST_FROM_GALLERY:
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                try {
                    startActivityForResult(intent, imageRequestCode);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    RPUtility.DisplayRippleToastMessage(getApplicationContext(), "No Gallery app found");
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }

                break;

            default:
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // A cancel from either picker closes this activity as cancelled, whatever the request
        // code.
        if (resultCode == Activity.RESULT_CANCELED) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (requestCode == IMAGE_REQUEST_FROM_GALLERY && resultCode == Activity.RESULT_OK && null != imageReturnedIntent) {

            try {
                Uri selectedImageUri = imageReturnedIntent.getData();
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImageUri);
                    cropImageView.setImageBitmap(bitmap);
                    imageUri = selectedImageUri;
                    isInValidImage = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    displayErrorMessage();
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                displayErrorMessage();
            } catch (Exception e) {
                e.printStackTrace();
                displayErrorMessage();
            }

        } else if (requestCode == IMAGE_REQUEST_FROM_CAMERA && resultCode == Activity.RESULT_OK) {
            try {
                // The decode is sized to imageViewUpload, the touch image view, and not to the
                // crop view that displays the result.
                Bitmap captureImage = decodeSampledBitmapFromFile(imageFile.getAbsolutePath(), getImageWidth(imageViewUpload), getImageHeight(imageViewUpload));
                captureImage = correctOrientation(captureImage, imageFile.getAbsolutePath());
                cropImageView.setImageBitmap(captureImage);
                isInValidImage = false;
            } catch (Throwable e) {
                e.printStackTrace();
                finish();
            }
        }

    }


    /**
     * Only the 90, 180 and 270 degree EXIF orientations rotate the picture; any other value leaves
     * the matrix as identity. If the EXIF read or the copy fails, the unrotated bitmap comes back.
     */
    private Bitmap correctOrientation(Bitmap bitmap, String imagePath) {
        try {
            int orientation = new ExifInterface(imagePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            // For example, a 4000x3000 bitmap tagged ROTATE_90 comes out 3000x4000, because the
            // rotation swaps width and height.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
        } catch (Throwable e) {
            e.printStackTrace();

        }
        return bitmap;

    }

    /**
     * Relabels the positive button and sets the flag, so the next click re-opens the picker rather
     * than cropping an image that failed to load.
     */
    private void displayErrorMessage() {
        isInValidImage = true;
        btPositiveButton.setText(getString(R.string.choose_image));
        RPUtility.DisplayRippleToastMessage(getApplicationContext(), getString(R.string.invalid_image));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_upload_activity_positive:
                if (isInValidImage) {
                    launchMediaIntent();
                } else {
                    // crop returns a new bitmap of the area currently framed in the crop view.
                    Bitmap crop = cropImageView.crop();

                    Intent resultIntent = new Intent();
                    // saveBitmap returns null when saving fails, and that null is still placed in
                    // the RESULT_OK intent.
                    String path = saveBitmap(crop);
                    resultIntent.putExtra(UPLOAD_IMAGE_PATH, path);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
                break;
            case R.id.bt_upload_activity_negative:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            default:
                break;
        }

    }

    private Bitmap createProfilePicture(Bitmap bitmap) {
        Bitmap pictureBitmap = null;
        try {

            pictureBitmap = Bitmap.createBitmap(bitmap, 0, topLayer.getHeight(), cropLayer.getWidth(), cropLayer.getHeight());

        } catch (Throwable e) {
            e.printStackTrace();
            finish();
        }
        return pictureBitmap;

    }

    /**
     * Compresses the bitmap into memory as a quality-100 JPEG and then writes it to temp.jpg in
     * the external cache. That is the same name the camera capture uses, so a save replaces the
     * captured file. Returns the absolute path, or null on any exception or out-of-memory error.
     */
    private String saveBitmap(Bitmap bitmap) {

        String path = null;
        File tempFile = null;
        FileOutputStream bitmapsavefile = null;
        try {
            tempFile = new File(getExternalCacheDir(), "temp.jpg");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] photoData = baos.toByteArray();
            bitmapsavefile = new FileOutputStream(tempFile);
            bitmapsavefile.write(photoData);
            path = tempFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            // The stream is flushed and closed only if it was opened, so a failure before the
            // FileOutputStream exists skips this.
            try {
                if (bitmapsavefile != null) {
                    bitmapsavefile.flush();
                    bitmapsavefile.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return path;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (imageViewUpload != null) {
            // Drops the image view's bitmap reference when the activity is destroyed.
            imageViewUpload.setImageBitmap(null);
        }
    }

    private File getImageFile() {
        // The name is fixed, so each capture reuses the same file; createNewFile does nothing when
        // the file already exists.
        File imagesFolder = new File(getExternalCacheDir(), "temp.jpg");
        try {
            imagesFolder.createNewFile();

        } catch (IOException e) {
            // An IOException is only logged, and the File object is still returned for the camera
            // to write into.
            e.printStackTrace();
        }
        return imagesFolder;
    }

    /**
     * function to display dialog used to get the confirmation to download image url
     */
    private void setupDownloadImage() {
        // Shows the confirmation with this activity as listener, so the user's answer arrives in
        // onDismiss with type DIALOG_IMAGE_DOWNLOAD.
        application.setupTWoButtonDialog(RPUploadRoundedImageActivity.this, "", getString(R.string.download_image_confirmation), "", "", DIALOG_IMAGE_DOWNLOAD, this);
    }

    /**
     * Starts loading the image at the given URL into the image view using the application's image loader
     */
    private void startDownloadImage(String URL) {
        // The listener is held weakly, so a pending load does not keep the activity from being
        // garbage collected.
        WeakReference<RPApplication.VolleyImageDownloadListener> imageDownloadListener = new WeakReference<RPApplication.VolleyImageDownloadListener>(this);
        imageViewUpload.setImageUrl(URL, application.getImageLoader(imageDownloadListener), new HashMap<String,String>());
    }

    @Override
    public void onDownLoad(Bitmap bitmap) {
        // Closes the progress dialog opened in fromCache; a non-null bitmap makes the positive
        // button crop again instead of re-picking.
        application.dismissProgressDialog();
        if (bitmap != null) {
            isInValidImage = false;
            RPUtility.CCDisplayLog("onImageDownloadCompleteCallback bitmap!=null");

        }
    }


    @Override
    public void fromCache(Bitmap bitmap) {
        // A null bitmap here is the not-cached case, so a progress dialog is shown with this
        // activity as its listener; cancelling it ends the activity through onCancel.
        if (bitmap == null) {
            application.showProgressDialog(RPUploadRoundedImageActivity.this, "Fetching Image", true, this);
        } else {
            isInValidImage = false;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only cancelling the progress dialog closes the activity; other dialogs are ignored here.
        if (dialog instanceof RPSquareProgressDialog) { // only if it is download dialog
            finish();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dialog instanceof RPSquareTwoButtonDialog) {
            RPSquareTwoButtonDialog rpSquareAlertDialog = ((RPSquareTwoButtonDialog) dialog);
            switch (rpSquareAlertDialog.getDialogType()) {
                case DIALOG_IMAGE_DOWNLOAD:
                    // Button action type 1 starts the download when a URL is set; any other action
                    // closes the activity.
                    if (rpSquareAlertDialog.getButtonActionType() == 1) {
                        if (imageUrl != null) {
                            startDownloadImage(imageUrl);
                        }
                    } else {
                        finish();
                    }
                    break;

            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only non-null values are stored; onCreate checks that the key is present before
        // rebuilding the File.
        if (imageFile != null) {
            outState.putString("imageFile", imageFile.getAbsolutePath());
        }
        if (imageUri != null) {
            outState.putParcelable("imageUri", imageUri);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("Ripple", getClass().getName() + " onRestoreInstanceState");
    }

    /**
     * Decodes in two passes: the first pass, with inJustDecodeBounds, only fills outWidth and
     * outHeight without allocating pixels, and the second pass decodes with the computed sample
     * size. BitmapFactory returns null if the file cannot be decoded.
     */
    private static Bitmap decodeSampledBitmapFromFile(
            String filename, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * Starts from the smaller of the rounded height and width ratios, then raises the value until
     * the decoded pixel count is no more than twice the requested area. For example, a 4000x3000
     * image with a 1080x1920 request gives a height ratio of round(1.5625) = 2 and a width ratio
     * of round(3.70) = 4, so the start is 2. 12,000,000 / 4 = 3,000,000 is within the 4,147,200
     * cap, so 2 is returned.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // An image that already fits on both sides keeps sample size 1 and is decoded at full
        // size.
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            final float totalPixels = width * height;
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    /**
     * Uses the layout width when it is positive, so MATCH_PARENT and WRAP_CONTENT, which are
     * negative, fall through. Next it tries the view's maximum width read by reflection, and
     * finally the screen width, so the result is positive whenever the display width is.
     */
    private static int getImageWidth(ImageView image) {
        DisplayMetrics metrics = image.getContext().getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = image.getLayoutParams();
        int width = params.width;
        if (width <= 0) {
            width = getFieldValue(image, "mMaxWidth");
        }

        if (width <= 0) {
            width = metrics.widthPixels;
        }
        return width;
    }

    /**
     * Same fallback order as getImageWidth: layout height, then the reflected maximum height, then
     * the screen height.
     */
    private static int getImageHeight(ImageView image) {
        DisplayMetrics metrics = image.getContext().getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = image.getLayoutParams();
        int height = params.height;
        if (height <= 0) {
            height = getFieldValue(image, "mMaxHeight");
        }

        if (height <= 0) {
            height = metrics.heightPixels;
        }
        return height;
    }

    /**
     * Returns the value of a field using reflection.
     *
     * @param object    the fields object instance.
     * @param fieldName the fields name.
     * @return the value of the field, 0 if it could not be found or accessed.
     */
    private static int getFieldValue(Object object, String fieldName) {
        int value = 0;
        try {
            // The field is looked up on ImageView.class because that class declares it; field.get
            // still works on a subclass instance such as TouchImageView.
            final Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            final int fieldVal = (Integer) field.get(object);
            // A zero, negative or Integer.MAX_VALUE maximum gives 0, so the caller moves on to the
            // screen dimension.
            if (fieldVal > 0 && fieldVal < Integer.MAX_VALUE) {
                value = fieldVal;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
