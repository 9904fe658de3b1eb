/*
 * Lets the user add a photo of a charging station, either shot with the camera or picked from the
 * gallery, then uploads it and returns to MainActivity. onCreate reads the station map passed
 * under the "item" extra, reverse-geocodes its coordinates into a location string, and starts
 * either the camera, after a permission check, or the picker, depending on its "method" value.
 * onActivityResult receives the picture: a camera shot is uploaded at once, while a gallery pick
 * is previewed and waits for the submit button. Both paths run AsyncPostImageFile, whose
 * background step postImageFile decodes, rotates and scales the image to 1280 pixels on its longer
 * side before posting it. When the upload ends, the screen finishes and MainActivity gets the
 * station map back.
 */
package com.zalmevik.nextcharge;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zalmevik.nextcharge.app.GlobalFunctions;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraCapture extends Activity {
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_IMAGE_GALLERY = 0;
    int res = 0;
    /**
     * Absolute path of the fixed camera output file, set as a side effect of createImageFile;
     * postImageFile decodes the camera shot from here.
     */
    String mCurrentPhotoPath = null;

    StringBuilder sb = new StringBuilder();
    ProgressBar progressBar;
    /**
     * Holds exactly one map, the station passed in under "item"; index 0 is read whenever the
     * screen hands the station back to MainActivity, and postImageFile swaps in the same map with
     * updated photo fields.
     */
    ArrayList<HashMap<String, Object>> itemList = new ArrayList<>();
    RelativeLayout blurLayout;
    String userId, stationId, locationOnRequest;
    /**
     * File handed to the camera through FileProvider; postImageFile reads its path again for the
     * EXIF rotation.
     */
    File photoFile = null;
    /**
     * File-system path resolved from the gallery URI, or "" when it can't be resolved; being
     * static, it is shared by every instance of this screen. It feeds both the preview's rotation
     * and the decode before upload.
     */
    private static String realPath;
    /**
     * 1 when the picture came from the camera, 0 for a gallery pick; postImageFile picks its
     * source file by this value.
     */
    private int typeOfRequest;
    // The gallery pick, kept over a recreation of the screen.
    private Uri picked;

    /**
     * onActivityResult tells the camera result (1) apart from the gallery result
     * (REQUEST_IMAGE_GALLERY, 0) by this code.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.parseColor("#000000"));
        setContentView(R.layout.camera_capture);
        Button buttonSubmit = findViewById(R.id.buttonSubmit);
        buttonSubmit.setVisibility(View.INVISIBLE);


        // The caller must put a serializable HashMap under "item" with userId, stationId,
        // latitude, longitude and method entries; each is read with toString, so a missing entry
        // throws here.
        HashMap<String, Object> item = (HashMap<String, Object>) getIntent().getSerializableExtra("item");
        itemList.add(item);

        userId = item.get("userId").toString();
        stationId = item.get("stationId").toString();

        String latitude = item.get("latitude").toString();
        String longitude = item.get("longitude").toString();

        progressBar = findViewById(R.id.spinner);
        blurLayout = findViewById(R.id.blur_layout);
        String city="", address="";
        Geocoder gcd = new Geocoder(this, Locale.getDefault());
        // If no geocoder is present, nothing is found, or an IOException is thrown, address and
        // city stay ""; a null thoroughfare or locality is also turned into "" by convertToUTF8.
        if (Geocoder.isPresent()) {
            List<Address> addressesList;
            try {
                addressesList = gcd.getFromLocation(Double.parseDouble(latitude), Double.parseDouble(longitude), 1);
                if (addressesList != null && addressesList.size() > 0) {
                    Address found = addressesList.get(0);
                    address=found.getThoroughfare();
                    city=found.getLocality();
                }

            } catch (IOException error) {
                error.printStackTrace();
            }
        }
        String address_final = convertToUTF8(address);
        String city_final = convertToUTF8(city);
        // Built by string concatenation, with all four values written as quoted JSON strings, the
        // coordinates included.
        locationOnRequest = "{\"address\" : \"" + address_final + "\", \"city\" : \"" + city_final + "\", \"lat\" : \"" + latitude + "\", \"lng\" : \"" + longitude + "\"}";

        // "1" starts the camera; any other value opens the gallery picker.
        String method = item.get("method").toString();
        // A recreated screen (after a rotation, say) opens neither again: the camera's or the
        // picker's result comes back to it, and a picture picked before is shown again.
        if (savedInstanceState != null) {
            try {
                // Fields are not kept in the bundle, so this points photoFile and
                // mCurrentPhotoPath back at the same fixed file the camera writes to, before its
                // result arrives.
                photoFile = createImageFile();
            } catch (IOException ex) {
                Toast.makeText(CameraCapture.this, R.string.generic_error, Toast.LENGTH_SHORT).show();
            }
            if (savedInstanceState.getParcelable("picked") != null) {
                // Replaying the saved URI through onActivityResult rebuilds the preview and the
                // submit button as if the pick had just come back.
                onActivityResult(REQUEST_IMAGE_GALLERY, RESULT_OK, new Intent().setData((Uri) savedInstanceState.getParcelable("picked")));
            }
        }
        else if(method.equals("1")){
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent();
            } else {
                // The request goes out with code 111, and onRequestPermissionsResult starts the
                // camera once it is granted.
                ActivityCompat.requestPermissions(CameraCapture.this,
                        new String[]{Manifest.permission.CAMERA}, 111);
            }
        }
        else {
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Toast.makeText(CameraCapture.this, R.string.generic_error, Toast.LENGTH_SHORT).show();
            }
            if (null != photoFile) {
                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/*");
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(photoPickerIntent, "Select File"),
                        REQUEST_IMAGE_GALLERY);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 111 answers the camera request from onCreate; 222 opens the gallery picker once granted.
        // An empty grantResults, as when the request is interrupted, counts as a denial.
        switch (requestCode) {
            case 111: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent();
                } else {
                    Toast.makeText(CameraCapture.this, "Camera Permission Denied", Toast.LENGTH_SHORT).show();
                    // On denial the screen closes and MainActivity gets the unchanged station map
                    // under "newphoto"; CLEAR_TOP with SINGLE_TOP hands the intent to an existing
                    // MainActivity in the task instead of stacking a new one.
                    Intent intent = new Intent(CameraCapture.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("newphoto", itemList.get(0));
                    finish();
                    startActivity(intent);
                }
                return;
            }
            case 222: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        Toast.makeText(CameraCapture.this, R.string.generic_error, Toast.LENGTH_SHORT).show();
                    }
                    if (null != photoFile) {
                        Intent photoPickerIntent = new Intent();
                        photoPickerIntent.setType("image/*");
                        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(photoPickerIntent, "Choose Picture"),
                                REQUEST_IMAGE_GALLERY);
                    }
                }
                else {
                    Toast.makeText(CameraCapture.this, getString(R.string.alert_permission_photo), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(CameraCapture.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("newphoto", itemList.get(0));
                    finish();
                    startActivity(intent);
                }
            }
            return;
        }
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            try {
                photoFile = createImageFile();
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority must match the app's declared FileProvider, package name plus
                    // ".provider", or getUriForFile throws IllegalArgumentException, which this
                    // catch does not cover.
                    Uri uri = FileProvider.getUriForFile(CameraCapture.this, getApplicationContext().getPackageName() + ".provider", photoFile);
                    // The camera writes the full image into this URI, so the result intent carries
                    // no picture and onActivityResult never reads it.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
            catch (IOException ex) {
                Toast.makeText(CameraCapture.this, R.string.generic_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // Set before execute so the background step decodes from mCurrentPhotoPath.
            typeOfRequest=1;
            AsyncPostImageFile asyncPostImage = new AsyncPostImageFile();
            asyncPostImage.execute();

        } else if (requestCode == REQUEST_IMAGE_GALLERY && resultCode == RESULT_OK) {
            realPath = RealPathUtil.getRealPath(this, data.getData());
            Log.i("docUri", String.valueOf(realPath));
            // Normalised to "" so the preview rotation and later decode never receive null.
            if(realPath == null){
                realPath = "";
            }
            Uri uri = data.getData();
            // Kept so onSaveInstanceState can store it for a recreated screen.
            picked = uri;
            ImageView imageView = findViewById(R.id.imageView);
            Button buttonSubmit = findViewById(R.id.buttonSubmit);
            buttonSubmit.setVisibility(View.VISIBLE);
            // Picasso loads from the URI itself and only uses realPath for the EXIF rotation in
            // degrees.
            Picasso.with(this)
                    .load(uri)
                    .fit()
                    .centerInside()
                    .rotate(getImageOrientation(realPath))
                    .placeholder(R.drawable.camera_loading)
                    .into(imageView);
            // Each pick sets a new listener, replacing any earlier one; the upload starts only
            // when the user taps submit.
            buttonSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    typeOfRequest=0;
                    AsyncPostImageFile asyncPostImage = new AsyncPostImageFile();
                    asyncPostImage.execute();
                }
            });
        }

        else {
            // A cancelled or failed result from either request, or any other code, closes the
            // screen and returns the unchanged map to MainActivity.
            Intent intent = new Intent(CameraCapture.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("newphoto", itemList.get(0));
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // picked is null for the camera path and before any pick; onCreate's null check then skips
        // the replay.
        outState.putParcelable("picked", picked);
    }

    /**
     * Always the same name in the app's external files directory, so each new shot replaces the
     * last; the File is only a path here, nothing is written to disk until the camera fills it.
     */
    private File createImageFile() throws IOException {
        File imageFile = new File(getExternalFilesDir(null), "station.jpg");
        mCurrentPhotoPath = imageFile.getAbsolutePath();
        return imageFile;
    }

    /**
     * Only the three pure rotations are handled; mirrored or unknown orientations return the
     * bitmap as is. If the EXIF read throws, postImageFile's catch leaves bm holding the
     * unrotated, unscaled decode, which is then uploaded.
     */
    private static Bitmap rotateImageIfRequired(Bitmap img, String selectedImage) throws IOException {
        ExifInterface ei = new ExifInterface(selectedImage);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            default:
                return img;
        }
    }

    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        // The source is recycled, so callers must use only the returned bitmap; postImageFile
        // reassigns bm right away.
        img.recycle();
        return rotatedImg;
    }

    /**
     * Scales so the longer side becomes exactly maxSize, keeping the ratio and truncating the
     * other side: 2000x1500 at 1280 gives ratio 1.333, width 1280, height 960; a portrait
     * 1500x2000 gives height 1280, width 960. Smaller images are scaled up the same way, and a
     * square one takes the else branch and becomes maxSize by maxSize.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Doubles the factor while either half-dimension divided by it is still at least reqSize,
     * which leaves the decoded longer side between reqSize and twice that. For 4000x3000 at 1280:
     * halves 2000 and 1500, factor 1 passes, factor 2 gives 1000 and 750 and stops, so 2 is
     * returned and the decode is 2000x1500. Images with both sides at most reqSize get 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqSize || width > reqSize) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqSize
                    || (halfWidth / inSampleSize) >= reqSize) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Runs on the background thread. Each branch decodes in two passes: bounds only, to size the
     * sample, then the real decode at that sample size.
     */
    public String postImageFile() throws FileNotFoundException {
        Bitmap bm = null;
        try
        {
            if(typeOfRequest==1) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mCurrentPhotoPath,options);
                options.inSampleSize = calculateInSampleSize(options, 1280);
                options.inJustDecodeBounds = false;
                bm = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
                if(bm!=null){
                    String photoPath = Uri.fromFile(photoFile).getPath();
                    bm =  rotateImageIfRequired(bm, photoPath);
                    bm = getResizedBitmap(bm, 1280);
                }
            }
            else{
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(realPath,options);
                options.inSampleSize = calculateInSampleSize(options, 1280);
                options.inJustDecodeBounds = false;
                bm = BitmapFactory.decodeFile(realPath, options);
                if(bm!=null){
                    bm =  rotateImageIfRequired(bm, realPath);
                    bm = getResizedBitmap(bm, 1280);
                }
            }

        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        if(bm!=null) {
            HashMap<String, String> postData = new HashMap<>();
            // Only the station id goes in as a form field; it is passed with the bitmap to
            // GlobalFunctions.serviceApi under "addPhoto", and a null reply counts as failure.
            postData.put("idStation", stationId);

            JSONObject json = GlobalFunctions.serviceApi(CameraCapture.this, "addPhoto", postData, bm);
            if (json != null) {
                try {
                    String status = json.getString("status");
                    // On "ADDED" the map gains the photo count and the photos array as JSON text
                    // for MainActivity. Any other status string is returned unchanged, so
                    // "DUPLICATE" reaches onPostExecute as is; a missing status key throws
                    // JSONException, mapped to "NG".
                    if (status.equals("ADDED")) {
                        JSONArray photos = json.getJSONArray("photos");
                        HashMap<String, Object> item = itemList.get(0);
                        item.put("number_photos", photos.length());
                        item.put("photos", photos.toString());
                        itemList.clear();
                        itemList.add(item);
                    }
                    return status;
                } catch (JSONException e) {
                    return "NG";
                }
            }
        }
        return "NG";
    }

    /**
     * Encodes the string as UTF-8 bytes and reads them back as ISO-8859-1, one char per byte, so
     * ASCII text is unchanged while a character taking two UTF-8 bytes becomes two chars. Null
     * gives "".
     */
    public static String convertToUTF8(String s) {
        String out = "";
        if (s != null) {
            try {
                out = new String(s.getBytes("UTF-8"), "ISO-8859-1");
            } catch (UnsupportedEncodingException ignore) { }
        }
        return out; }

    /**
     * An inner class, so it reads the activity's fields; the spinner and overlay are shown on the
     * UI thread before the upload and hidden after it.
     */
    private class AsyncPostImageFile extends AsyncTask<Void, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            blurLayout.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(Void... args) {
            try {
                return postImageFile();
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                return "NG";
            }
        }

        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            progressBar.setVisibility(View.INVISIBLE);
            blurLayout.setVisibility(View.INVISIBLE);
            Log.i("statusPhoto", status);
            // "ADDED" and "DUPLICATE" both count as sent; any other result shows a failure toast.
            // Either way the screen closes and MainActivity gets the map under "newphoto", with
            // its photo fields changed only after "ADDED".
            if (status.equals("ADDED") || status.equals("DUPLICATE")) {
                Toast.makeText(CameraCapture.this, R.string.photo_sent, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(CameraCapture.this, MainActivity.class);
                HashMap<String, Object> item = itemList.get(0);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("newphoto", item);
                finish();
                startActivity(intent);
            }
            else {
                Toast.makeText(CameraCapture.this, "File Not Uploaded", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(CameraCapture.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("newphoto", itemList.get(0));
                finish();
                startActivity(intent);
            }
        }
    }

    /**
     * Same mapping as rotateImageIfRequired but returns degrees for Picasso's rotate instead of a
     * bitmap; an IOException while reading the EXIF data, or any orientation that is not a pure
     * rotation, gives 0.
     */
    public static int getImageOrientation(String imagePath){
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            Log.d("exifOrientation", String.valueOf(exif.getAttribute(ExifInterface.TAG_ORIENTATION)));
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        }
        catch (IOException e){
            e.printStackTrace();
        }
        return rotate;
    }
}
