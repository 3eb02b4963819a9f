/*
 * Shows one photo question of a mission: tapping the camera icon starts the camera app with a
 * target file kept in mPhotoUri, and a successful result marks the question done and previews the
 * image. isQuestionCompleted is what copies the photo's file path into the question's answer, and
 * it prefers a fresh capture over mSavedAnswer. The Uri and the done flag survive recreation
 * through the saved-instance bundle. While attached, the fragment also listens to
 * LocationTraceService, hands the first usable location to the hosting MissionQuestionActivity,
 * and then stops listening.
 */
package com.evvenix.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvenix.app.MissionQuestionActivity;
import com.evvenix.app.R;
import com.evvenix.app.pojo.MissionQuestion;
import com.evvenix.app.service.LocationTraceService;
import com.evvenix.app.util.Constants;
import com.evvenix.app.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PhotoQuestionItemFragment extends BaseQuestionItemFragment implements View.OnClickListener, LocationTraceService.OnLocationListener {

    private static final String TAG = "PhotoQuestionItemFragment";
    private ImageView mTakePhoto;
    private ImageView mPhoto;
    private TextView mTipTxt;
    private TextView mLocationInfo;
    /**
     * Uri of the file the camera was told to write to; null until a capture starts, and set back
     * to null after a cancelled one.
     */
    private Uri mPhotoUri;
    /**
     * True once a photo exists for this question, either from a successful capture or from a
     * previously saved answer; isQuestionCompleted returns it.
     */
    private boolean mTakePhotoDone;
    DisplayImageOptions options;

    /**
     * The values travel in the argument Bundle, so they are restored when the system recreates the
     * fragment.
     */
    public static PhotoQuestionItemFragment newInstance(int postion, MissionQuestion questionItem, String missionId) {
        PhotoQuestionItemFragment f = new PhotoQuestionItemFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_QUESTION_POSITION, postion);
        args.putParcelable(EXTRA_QUESTION_ITEM_DATA, questionItem);
        args.putString(EXTRA_MISSION_ID, missionId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPhotoUri = null;
        mTakePhotoDone = false;
        // considerExifParams makes the image loader apply the JPEG's rotation and flip tags, so a
        // preview of a camera photo is shown upright.
        options = new DisplayImageOptions.Builder()
                .considerExifParams(true)
                .build();
        // Restores a capture in progress with the same keys onSaveInstanceState writes; without
        // this, a camera result arriving after recreation would have no Uri to display.
        if (savedInstanceState!=null) {
            mPhotoUri = savedInstanceState.getParcelable("photo_uri");
            mTakePhotoDone = savedInstanceState.getBoolean("take_photo_done");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This registration is paired with the removal in onDetach, so the fragment is not given
        // locations while detached.
        LocationTraceService.addListener(this);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        LocationTraceService.removeListener(this);
        if (mPhotoUri!=null) {
            TextUtils.equals(mPhotoUri.toString(), mSavedAnswer);
        }
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is built once and then reused, so the widget fields and the shown photo
        // persist across view recreations.
        if (mRootView==null) {
            mRootView = inflater.inflate(R.layout.question_fragment_item_photo, container, false);
            mTipTxt = (TextView) mRootView.findViewById(R.id.tip);
            mTakePhoto = (ImageView) mRootView.findViewById(R.id.take_photo);
            mPhoto = (ImageView) mRootView.findViewById(R.id.photo);
            mLocationInfo = (TextView) mRootView.findViewById(R.id.location_info);
            mTakePhoto.setOnClickListener(this);
            mTipTxt.setText(mQuestionItem.getName());
            // A pending capture takes precedence over the stored answer when choosing what to
            // preview.
            if (mPhotoUri!=null) {
                ImageLoader.getInstance().displayImage(mPhotoUri.toString(), mPhoto, options);
                mTakePhotoDone = true;
            } else {
                if (mSavedAnswer!=null) {
                    ImageLoader.getInstance().displayImage(mSavedAnswer.toString(), mPhoto, options);
                    mTakePhotoDone = true;
                }
            }
        }
        // A view can have only one parent, so the cached root is detached from any previous
        // container before the framework adds it again.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent!=null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.take_photo:
            takePicture();
            break;
        default:
            break;
        }
    }

    /**
     * Besides answering, this writes the photo's path into the question item, so the answer is
     * only updated when this method runs.
     */
    public boolean isQuestionCompleted() {
        Log.e(TAG, "mTakePhotoDone : "+mTakePhotoDone+",mPhotoUri : "+mPhotoUri);
        if (mTakePhotoDone) {
            if (mPhotoUri!=null) {
                setPhotoPath(mPhotoUri);
            } else {
                if (mSavedAnswer!=null) {
                    setPhotoPath(Uri.parse(mSavedAnswer));
                }
            }
        }

        return mTakePhotoDone;
    }

    private void takePicture() {
        // The flag is cleared before launching, so the question counts as incomplete until the
        // camera reports success.
        mTakePhotoDone = false;
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // The current time in milliseconds names the file, so repeated captures get distinct
        // files.
        mPhotoUri = Utils.createPhotoFie(System.currentTimeMillis()+".jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
        // REQ_CODE_FROM_TAKE_PHOTO must match the check in onActivityResult.
        startActivityForResult(intent, Constants.REQ_CODE_FROM_TAKE_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult,mPhotoUri : "+mPhotoUri);
        // Only RESULT_OK for this request code means the camera wrote the file at mPhotoUri.
        if (requestCode==Constants.REQ_CODE_FROM_TAKE_PHOTO && resultCode==Activity.RESULT_OK) {
            mTakePhotoDone = true;
            ImageLoader.getInstance().displayImage(mPhotoUri.toString(), mPhoto, options);
        } else if (requestCode==Constants.REQ_CODE_FROM_TAKE_PHOTO) {
            // A cancelled capture wrote no file: its path is dropped and the question stays
            // incomplete.
            mPhotoUri = null;
            mTakePhotoDone = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate.
        outState.putParcelable("photo_uri", mPhotoUri);
        outState.putBoolean("take_photo_done", mTakePhotoDone);
    }

    private void setPhotoPath(Uri photoUri) {
        mQuestionItem.setAnswer(photoUri.getPath());
    }

    /**
     * A fine location is accepted as it is; otherwise the other location is used only when its
     * accuracy radius is at most 100 m. Either way the listener is then removed, so coordinates
     * are recorded once per attach.
     */
    public void onLocationChange(int providerType, Location location, Location fineLocation) {
        // The cast requires the host to be MissionQuestionActivity, which receives the latitude
        // and longitude.
        MissionQuestionActivity act = (MissionQuestionActivity) mAct;
        if (fineLocation!=null) {
            act.setLat(fineLocation.getLatitude());
            act.setLng(fineLocation.getLongitude());
            mLocationInfo.setText("latitude : "+fineLocation.getLatitude()+"\nlongitude : "+fineLocation.getLongitude());
            LocationTraceService.removeListener(this);
        } else {
            if (location.getAccuracy()<=100.0F) {
                act.setLat(location.getLatitude());
                act.setLng(location.getLongitude());
                mLocationInfo.setText("latitude : "+location.getLatitude()+"\nlongitude : "+location.getLongitude());
                LocationTraceService.removeListener(this);
            }
        }
    }
}
