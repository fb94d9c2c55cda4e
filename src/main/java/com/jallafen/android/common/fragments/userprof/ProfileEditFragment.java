/*
 * Lets the user edit their profile (names, nickname, gender, birthdate, zip code, about text and
 * picture) and save it to the server. mUser starts as the UserInfoCache data and is changed in
 * place by text watchers, the gender spinner and the date picker, each of which sets isChanged. A
 * new picture is copied into the cache directory and sets isPictureChanged. Done sends mUser
 * through UserRequest, with or without the image file, then asks for the user data again and goes
 * back. Bundler saves and restores the @PISave fields before PowerInflater runs the setup methods
 * in onViewStateRestored, and back with unsaved edits asks whether to save first.
 */
package com.jallafen.android.common.fragments.userprof;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.TakePhotoActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.TakePhotoCache;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.responses.RequestReceiver;
import com.jallafen.android.common.responses.UserResponseHelper;
import com.jallafen.android.common.utils.CameraUtils;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.RoundedTransformation;
import com.jallafen.android.common.utils.SimpleTextWatcher;
import com.jallafen.android.common.views.LoadingDialog;
import com.lorretor.android.camera.CameraActivity;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.bundle.Bundler;
import com.lorretor.android.powerinflater.bundle.PISave;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.menuitem.PowerMenu;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.PressStateRelativeLayout;
import com.lorretor.android.widget.StateImageView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ProfileEditFragment extends AppFragment
{
    /**
     * Request code sent with the ACTION_PICK intent in onMenuItemClickChoosePhoto and returned to
     * onActivityResult.
     */
    final public int SELECT_PICTURE = 75;
    final public int CAMERA_REQUEST = 76;

    /**
     * The same transformation is applied in setupUserImage and in setImage, so the loaded picture
     * and a newly picked one are drawn alike. Because the field is static, its 5dp size is
     * converted with the Application context rather than an activity.
     */
    private static RoundedTransformation mTransformation = new RoundedTransformation( DeviceInfo.dip( 5,
            Application.getInstance() ), 0 );
    @PIView
    private StateImageView userImage;
    /**
     * Views bound by PowerInflater. charactersLeft is updated by the about-text watcher, and
     * nickName is read on Done to refuse an empty nickname.
     */
    @PIView private TextView charactersLeft;
    @PIView private EditText nickName;
    private LoadingDialog mDialog;

    /**
     * The profile being edited. Every form handler writes into this object directly, and it is
     * what gets sent on Done.
     */
    @PISave
    private UserInfoObject mUser;
    private String mGender;

    /**
     * Read on Done and on back: isChanged marks any field edit, while isPictureChanged marks a new
     * local image at mImagePath.
     */
    @PISave
    private volatile boolean isChanged = false;
    @PISave
    private volatile boolean isPictureChanged = false;
    /**
     * Cache-file path of the newly picked picture, uploaded with the profile while
     * isPictureChanged is set.
     */
    private String mImagePath;
    /**
     * Stops onClickBirthdate from opening a second date picker; the dialog's dismiss listener
     * clears it.
     */
    private boolean isBirthdayDialogShowing = false;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        mLayout = R.layout.fragment_profile_edit;
        mTitle = UserInfoCache.getSharedInstance().getData().getNickname();
        
        // After recreation this field is fresh and takes the cached profile here, and
        // onViewStateRestored then loads the saved fields over it.
        if( mUser == null )
        {
            mUser = UserInfoCache.getSharedInstance().getData();
        }
        // Built once and reused by every Done. An error closes it with dismissSuper, and success
        // closes it with dismiss once user data has been fetched again.
        mDialog = new LoadingDialog( getMainActivity() )
            .setMessage( getString( R.string.alert_updating_user_profile ) )
            .setFinalMessage( getString( R.string.alert_user_profile_updated ) )
            .setTimeOut(AppRequest.LONG_TIMEOUT );
    }

    @Override
    public void actionBarForFragment( boolean isOpen )
    {
        super.actionBarForFragment( isOpen );
        if( ! isOpen )
        {
            showBackCaret();
        }
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
    {
        super.onCreateOptionsMenu( menu, inflater );
        // Done is added only while the drawer is closed. PowerMenu then binds the menu items to
        // this fragment's @PIMenuMethod handlers.
        if( !getMainActivity().isDrawerOpen() )
        {
            menu.add( 0, R.id.done, 0, getString( R.string.done ) )
                    .setIcon( R.drawable.ic_white_check )
                    .setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
            PowerMenu.setOnMenuItemClicks( this, getMainActivity(), menu );
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        showBackCaret();
        DataLayer dataLayer = TagManager.getInstance(getContext()).getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "ProfileEditFragment"));
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        // Bundler gathers the @PISave fields (mUser and both change flags) into the outgoing
        // state.
        outState.putAll( Bundler.createBundle( this ) );
        super.onSaveInstanceState( outState );
    }

    @Override
    public void onViewStateRestored( Bundle savedInstanceState )
    {
        super.onViewStateRestored( savedInstanceState );
        Bundler.loadBundle( this, savedInstanceState ); // load before powerinflater
        // Every @PIMethod setup runs against the current view here, so the fields are filled from
        // mUser after it has been restored.
        PowerInflater.invokeSetupMethods( this, getActivity(), getView() );
    }

    @PIMethod
    private void setupUserImage( StateImageView userImage )
    {
        // Uses the profile image URL when one is set and the bundled default otherwise. The
        // transform, placeholder and resize below apply to either case.
        if( StringUtils.stringNotNullOrEmpty( mUser.getProfile_image() ) )
        {
            userImage.setImage( mUser.getProfile_image() );
        }
        else
        {
            userImage.setImage( R.drawable.default_image_lg );
        }
        userImage
                .transform( mTransformation )
                .setPlaceHolder( R.drawable.default_image_lg )
                .resize( (int)Application.getDimension(R.dimen.edit_profile_image_width),
                        (int)Application.getDimension(R.dimen.edit_profile_image_height ))
                .load();
    }

    @PIMethod
    private void setupFirstName( EditText firstName )
    {
        firstName.setText( mUser.getFirst_name() );
        firstName.addTextChangedListener( new SimpleTextWatcher()
        {
            @Override
            public void onTextChanged( String string )
            {
                // Empty text is ignored, so clearing the field keeps the old first name in mUser.
                // Only a real difference updates mUser and sets isChanged.
                if( ! string.equals( mUser.getFirst_name() ) && StringUtils.stringNotNullOrEmpty( string ) )
                {
                    mUser.setFirstName( string );
                    isChanged = true;
                }
            }
        } );

    }

    @PIMethod
    private void setupLastName( EditText lastName )
    {
        lastName.setText( mUser.getLast_name() );
        lastName.addTextChangedListener( new SimpleTextWatcher()
        {
            @Override
            public void onTextChanged( String string )
            {
                // Same rule as the first name: empty or unchanged text leaves mUser and isChanged
                // alone.
                if( ! string.equals( mUser.getLast_name() ) && StringUtils.stringNotNullOrEmpty( string ) )
                {
                    mUser.setLastName( string );
                    isChanged = true;
                }
            }
        } );
    }

    @PIMethod
    private void setupNickName( EditText nickName )
    {
        nickName.setText( mUser.getNickname() );
        nickName.addTextChangedListener( new SimpleTextWatcher()
        {
            @Override
            public void onTextChanged( String string )
            {
                // Same rule again, so an empty nickname never reaches mUser from here; Done also
                // checks the field text itself.
                if( ! string.equals( mUser.getNickname() ) && StringUtils.stringNotNullOrEmpty( string ) )
                {
                    mUser.setNickName( string );
                    isChanged = true;
                }
            }
        } );
    }

    @PIMethod( id=R.id.genderSelector )
    private void setupGenderSelector( Spinner genderSelector )
    {
        if( StringUtils.stringNotNullOrEmpty( mUser.getGender() ) )
        {
            // Index 0 is the unselected entry. A gender of "Male" selects 1, and any other
            // non-empty value selects 2.
            genderSelector.setSelection( mUser.getGender().equals( "Male" ) ? 1 : 2 );
        }
        else
        {
            genderSelector.setSelection( 0 );
        }
    }

    @PIMethod( id=R.id.button_birthdate )
    private void setupBirthdate( Button birthdate )
    {
        // The birthdate is held in seconds since the epoch, the unit onClickBirthdate writes, and
        // 0 means it is unset.
        if( mUser.getBirthdate() != 0 )
        {
            birthdate.setText( DateUtils.getBirthday( mUser.getBirthdate() ) );
        }
        else
        {
            birthdate.setText( R.string.select_birthdate );
        }
    }

    @PIMethod( id=R.id.editText_zipCode )
    private void setupZipcode( EditText zipCode )
    {
        if( StringUtils.stringNotNullOrEmpty( mUser.getZip_code() ) )
        {
            zipCode.setText( mUser.getZip_code() );
        }
        zipCode.addTextChangedListener( new SimpleTextWatcher()
        {
            @Override
            public void onTextChanged( String string )
            {
                // Same rule as the name fields: an empty zip code is never written back.
                if( ! string.equals( mUser.getZip_code() ) && StringUtils.stringNotNullOrEmpty( string ) )
                {
                    mUser.setZipcode( string );
                    isChanged = true;
                }
            }
        } );
    }

    @PIMethod
    private void setupAboutMe( EditText aboutMe )
    {
        aboutMe.setText( StringUtils.stringSanitize( mUser.getAboutMe() ) );
        aboutMe.addTextChangedListener( new SimpleTextWatcher()
        {
            @Override
            public void onTextChanged( String string )
            {
                // Unlike the name fields, empty text is accepted here so the about text can be
                // cleared; only the literal text "null" is skipped.
                if( string != null && ! string.equals( "null" ) && ! string.equals( mUser.getAboutMe() ) )
                {
                    mUser.setAboutMe( string );
                    isChanged = true;
                }
            }
        } );

        final TextWatcher mTextEditorWatcher = new TextWatcher()
        {
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {
            }

            public void onTextChanged( CharSequence s, int start, int before, int count )
            {
                // Counts down from the 85-character limit used by the filter below. For example,
                // 20 characters show "Characters Left: 65".
                charactersLeft.setText( "Characters Left: " + String.valueOf( 85 - s.length() ) );
            }

            public void afterTextChanged( Editable s )
            {
            }
        };

        aboutMe.addTextChangedListener( mTextEditorWatcher );
        // Caps typed input at 85 characters, the same figure the counter subtracts from. It is set
        // after the initial setText above.
        aboutMe.setFilters( new InputFilter[] { new InputFilter.LengthFilter( 85 ) } );
    }

    @PIMenuMethod
    private void onMenuItemClickDone()
    {
        // The spinner's prompt entry counts as no gender, so mUser gets an empty string rather
        // than the prompt text. This runs even when the save is refused just below.
        if( !StringUtils.stringNullOrEmpty( mGender ) &&
                ! mGender.equals( getString( R.string.select_a_gender ) ) )
        {

            mUser.setGender( mGender );
        }
        else
        {
            mUser.setGender( "" );
        }

        // An empty nickname stops the save with a toast, but the gender written above stays in
        // mUser.
        if( StringUtils.stringNullOrEmpty( nickName.getText().toString() ) )
        {
            Toast.makeText( getMainActivity(), getString( R.string.alert_no_nickname ), Toast.LENGTH_LONG ).show();
        }
        else if( canPerformActionWithLoggedInAndNetwork() && ( isChanged || isPictureChanged ) )
        {
            // Reached only when the login and network check passes and a field or the picture
            // changed. With no changes, Done does nothing.
            mDialog.show();

            RequestReceiver<JSONObject, String> receiver = new RequestReceiver<JSONObject, String>()
            {
                @Override
                public void onErrorReceived( String errorMessage )
                {
                    mDialog.dismissSuper();
                    // The callback can arrive after the fragment has left its activity, so the
                    // error dialog is shown only while one is attached.
                    if( getMainActivity() != null )
                    {
                        getMainActivity().getDialogModule()
                        .makeDialog( errorMessage, getString( R.string.alert_generic_error_title ), null );
                    }
                }

                @Override
                public void onObjectReceived( JSONObject response )
                {
                    // On success the user data is requested again, and only when that finishes
                    // does the dialog close and the screen go back. A failure response is routed
                    // to onErrorReceived with its parsed message.
                    if( UserResponseHelper.isSuccess( response ) )
                    {
                        UserRequest.getUserData( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mDialog.dismiss();
                                // Cleared before going back so that onBackPressed passes straight
                                // through instead of prompting again.
                                isChanged = false;
                                if( getMainActivity() != null )
                                {
                                    getMainActivity().onBackPressed();
                                }
                            }
                        } );
                    }
                    else
                    {
                        onErrorReceived( UserResponseHelper.getEditProfileErrorMessage( response ) );
                    }
                }
            };

            // A changed picture switches to the request that also sends the file at mImagePath.
            if( ! isPictureChanged )
            {
                UserRequest.saveUserData( mUser, receiver );
            }
            else
            {
                UserRequest.saveUserDataWithProfileData( mUser, mImagePath, receiver );
            }
        }
    }

    // form specific handlers
    @PIMethod
    ( id=R.id.genderSelector )
    private void onItemSelectedGenderSelector( AdapterView adapterView, int position )
    {
        // -1 is AdapterView's value for no selection and is ignored.
        if( position == -1 )
        {
            return;
        }
        String gender = (String)adapterView.getAdapter().getItem( position );
        // Only a different, non-empty choice marks the form changed. mGender is recorded either
        // way and applied on Done.
        if( ! gender.equalsIgnoreCase( mUser.getGender() ) && StringUtils.stringNotNullOrEmpty( gender ) )
        {
            isChanged = true;
        }
        mGender = gender;
    }

    @PIMethod
    ( id=R.id.button_birthdate )
    private void onClickBirthdate( final Button birthDate )
    {
        if( !isBirthdayDialogShowing )
        {
            // Seconds are scaled to milliseconds and read in UTC. An unset birthdate of 0
            // therefore opens the picker at 1 January 1970.
            DateTime birthday = new DateTime( mUser.getBirthdate() * 1000l, DateTimeZone.UTC );
            Calendar birthdayCalendar = birthday.toCalendar( Locale.getDefault() );
            DatePickerDialog dialog = new DatePickerDialog( getMainActivity(),
                    new DatePickerDialog.OnDateSetListener()
                    {
                        @Override
                        public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth )
                        {
                            Calendar calendar = GregorianCalendar.getInstance();
                            calendar.set( Calendar.YEAR, year );
                            calendar.set( Calendar.MONTH, monthOfYear );
                            calendar.set( Calendar.DAY_OF_MONTH, dayOfMonth );
                            // Midnight of the picked day is compared with the minimum-age cutoff.
                            // A later date is rejected with a toast and nothing is stored.
                            DateTime dateTime = new DateTime( calendar ).withMillisOfDay( 0 );
                            if( dateTime.getMillis() > DateUtils.getAgeMinimumDate() )
                            {
                                Toast.makeText( getMainActivity(), getString( R.string.error_age_invalid ),
                                        Toast.LENGTH_SHORT ).show();
                            }
                            else
                            {
                                // Passed through DateUtils.toUTC and divided by 1000 to store
                                // whole seconds, the unit that setupBirthdate and this method read
                                // back.
                                long birthdateStamp = DateUtils.toUTC( dateTime ).toDateTime().getMillis() / 1000;
                                mUser.setBirthdate( birthdateStamp );
                                birthDate.setText( DateUtils.getBirthday( birthdateStamp ) );
                                isChanged = true;
                            }
                        }
                    },
                    birthdayCalendar.get( Calendar.YEAR ),
                    birthdayCalendar.get( Calendar.MONTH ),
                    birthdayCalendar.get( Calendar.DAY_OF_MONTH ) );
            dialog.getDatePicker().setMaxDate( DateUtils.getAgeMinimumDate() );
            dialog.setTitle( getString( R.string.select_birthdate ) );
            dialog.setOnDismissListener( new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss( DialogInterface dialog )
                {
                    isBirthdayDialogShowing = false;
                }
            } );
            dialog.getDatePicker().setMaxDate( System.currentTimeMillis() );
            dialog.show();
            // Set after show. The dismiss listener clears it whether a date was set or the dialog
            // was cancelled.
            isBirthdayDialogShowing = true;
        }

    }

    @PIMethod
    ( id=R.id.profileImageContainer )
    private void onClickProfileImageContainer( PressStateRelativeLayout profileImageContainer )
    {
        // Registered only long enough to open the menu on this tap, then unregistered again.
        registerForContextMenu( profileImageContainer );

        profileImageContainer.showContextMenu();

        unregisterForContextMenu( profileImageContainer );
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
        super.onCreateContextMenu( menu, v, menuInfo );

        menu.add( 0, R.id.takePhoto, 0, getString( R.string.take_photo ) )
                .setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        menu.add( 0, R.id.choosePhoto, 0, getString( R.string.choose_photo ) )
                .setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

        // Binds Take photo and Choose photo to the @PIMenuMethod handlers below.
        PowerMenu.setOnMenuItemClicks( this, getMainActivity(), menu );
    }

    @PIMenuMethod
    private void onMenuItemClickTakePhoto()
    {
        Intent intent = TakePhotoActivity.getCameraIntent( getMainActivity() );
        // 666 is the request code onActivityResult checks for the camera path.
        startActivityForResult( intent, 666 );
    }

    @PIMenuMethod
    private void onMenuItemClickChoosePhoto()
    {
        Intent intent = new Intent();
        intent.setAction( Intent.ACTION_PICK );
        intent.setType( "image/*" );
        // Picks any image type. The chosen URI comes back as the result's data in
        // onActivityResult.
        startActivityForResult( intent, SELECT_PICTURE );
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        try
        {
            Uri photoUri = null;
            // Camera results that are OK take the photo from TakePhotoCache when it holds a
            // bitmap. Any result other than OK leaves photoUri null, so nothing changes.
            if( requestCode == 666 && resultCode == getMainActivity().RESULT_OK )
            {
                    if( TakePhotoCache.getSharedInstance().getBitMap() != null )
                    {
                        TakePhotoCache sharedCache = TakePhotoCache.getSharedInstance();
                        String photoPath = sharedCache.getPhotoPath();
                        photoUri = Uri.fromFile( new File( photoPath ) );
                    }
            }
            else if( resultCode == getMainActivity().RESULT_OK )
            {
                photoUri = data.getData();
            }
            if( photoUri != null )
            {
                // The chosen image is copied to profile.png in the app cache directory, replacing
                // any earlier pick. Decoding and upload then work from that local file.
                String cachePath = getActivity().getCacheDir().toString();
                String imageFilePath = cachePath + "/profile.png";
                InputStream imageStream = getActivity().getContentResolver().openInputStream( photoUri );
                // The nested finally blocks close the output and then the input, even if the copy
                // throws.
                try
                {
                    FileOutputStream out = new FileOutputStream( imageFilePath );
                    try
                    {
                        copyFile( imageStream, out );
                    }
                    finally
                    {
                        out.close();
                    }
                }
                finally
                {
                    imageStream.close();
                }
                if( imageFilePath != null )
                {
                    // Scale the photo down to 200x200
                    setImage( imageFilePath );
                    // The path and the flag are set only after the copy finished. An exception
                    // jumps to the catch below and leaves the previous picture and flags as they
                    // were.
                    mImagePath = imageFilePath;
                    isPictureChanged = true;
                }
            }
        }
        catch( Throwable e )
        {
            // Failures are only logged, and the result is otherwise ignored.
            FZLog.d( "ProfileEditFragment", e.getMessage() );
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    private void copyFile( InputStream in, OutputStream out )
            throws IOException
    {
        // Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read
        // so the last partial chunk is not padded. Neither stream is closed here.
        byte[] buffer = new byte[ 1024 ];
        int read;

        while( ( read = in.read( buffer ) ) != -1 )
        {
            out.write( buffer, 0, read );
        }
    }

    protected void setImage( String filepath )
    {
        String file = filepath;
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        // Two-pass decode: the first pass reads only the bounds, and calculateInSampleSize uses
        // them to shrink the full decode toward 200 by 200 pixels.
        bmpFactoryOptions.inJustDecodeBounds = true;
        Bitmap bmp;
        try
        {
            FileInputStream fis = new FileInputStream( file );
            BitmapFactory.decodeStream( fis, null, bmpFactoryOptions );
            fis.close();

            bmpFactoryOptions.inSampleSize =
                    CameraUtils.calculateInSampleSize( bmpFactoryOptions, 200, 200 );
            bmpFactoryOptions.inJustDecodeBounds = false;
            fis = new FileInputStream( file );
            bmp = BitmapFactory
                    .decodeStream( fis, null, bmpFactoryOptions );

            int orientation = CameraActivity.getExifOrientation( filepath );
            // A positive EXIF orientation is applied as a rotation in degrees, which replaces bmp
            // with a rotated copy.
            if( orientation > 0 )
            {
                Matrix matrix = new Matrix();
                matrix.postRotate( orientation );
                bmp = Bitmap.createBitmap( bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                        matrix, true );
            }
            fis.close();

            // The decoded bitmap is shown directly with the same transformation as the initial
            // load. The file at mImagePath is what gets uploaded.
            userImage.transform( mTransformation )
                    .resize( (int)getResources().getDimension( R.dimen.workout_summary_image_width ),
                            (int)getResources().getDimension( R.dimen.workout_summary_image_height ) )
                    .setImageDrawable( new BitmapDrawable( getResources(), bmp ) );
        }
        catch( FileNotFoundException e )
        {
        }
        catch( IOException e )
        {
        }
    }

    @Override public boolean onBackPressed()
    {
        boolean returnValue;

        // With unsaved field edits, back shows a save prompt and returns true so the fragment
        // stays. Yes runs Done, and no clears isChanged and goes back. A picture change alone does
        // not trigger the prompt.
        if( isChanged )
        {
            if( getMainActivity() != null )
            {
            getMainActivity().getDialogModule().
            makeQuestion( getString( R.string.alert_unfinished_changes ),
                    getString( R.string.yes ), getString( R.string.no ),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            if( which == DialogInterface.BUTTON_POSITIVE )
                            {
                                onMenuItemClickDone();
                            }
                            else
                            {
                                isChanged = false;
                                // This second back call passes through because isChanged is now
                                // false.
                                getMainActivity().onBackPressed();
                            }
                        }
                    } );
            }
            returnValue = true;
        }
        else
        {
            returnValue = super.onBackPressed();
        }
        return returnValue;
    }

}
