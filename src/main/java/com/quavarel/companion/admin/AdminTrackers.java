/*
 * Lists tracker records from the Parse "tag_register" class and lets an admin add or edit them in
 * a dialog. initList queries the records, decodes their attached images and appends rows to
 * adminTrackerList, the list behind the adapter. In edit mode, which is set from the options menu,
 * tapping a row opens editTag. newTag and editTag share one layout, whose spinners the populate
 * methods fill asynchronously, each with an "Add" entry that opens a create dialog. Each save
 * first fetches the ParseRole named by the stored domainId and grants it read and write access.
 * Image and scan results come back through fields that point at the dialog opened last.
 */
package com.quavarel.companion.admin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiDetector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.quavarel.companion.Bitmapper;
import com.quavarel.companion.CameraSourcePreview;
import com.quavarel.companion.GraphicOverlay;
import com.quavarel.companion.ParseUtils;
import com.quavarel.companion.R;
import com.quavarel.companion.SharedPrefUtil;
import com.quavarel.companion.TrackerMap;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the list, dialog and lookup state in instance fields, so the asynchronous Parse callbacks
 * and the dialogs' listeners all read and write the same lists and widget references. A dialog
 * opened later replaces the widget fields set by an earlier one.
 */
public class AdminTrackers extends Fragment {

    /**
     * Found through the activity's view hierarchy in onViewCreated; initList sets its adapter and
     * item click listener on each call.
     */
    private ListView lvTrackers;
    /**
     * Both are read once in onViewCreated and used by initList to place the row last edited. The
     * offset is (listHeight/2)-(viewHeight/2), so heights of 1000 and 1200 give 500-600 = -100
     * pixels from the top.
     */
    private int listHeight, viewHeight;
    /**
     * Toggled only from the options menu. While one mode is on, onCreateOptionsMenu disables the
     * other mode's item, so the menu offers no way to turn both on at once.
     */
    private boolean isEdit, isRemove;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them from
     * saved state.
     */
    public AdminTrackers(){
    }

    @Override
    public void onViewCreated(View view,Bundle savedInstanceState){
        super.onViewCreated(view,savedInstanceState);
        getActivity().getActionBar().setHomeButtonEnabled(true);
        lvTrackers = (ListView) getActivity().findViewById(R.id.listViewAdminTrackers);
        tvMode = (TextView) getActivity().findViewById(R.id.textViewMode);
        // getHeight reports the size from the last layout pass, so these values depend on whether
        // layout has already run when this callback fires.
        listHeight = lvTrackers.getHeight();
        viewHeight = view.getHeight();
        // Loads the rows at once; initList runs again after each save and after an edit is
        // cancelled, which reloads the list.
        initList();
    }

    /**
     * Creates a new adapter over adminTrackerList on each call and sets it on the list. It then
     * queries up to 1000 rows in the background and appends them as they are read. The click
     * listener is installed again on each call and replaces the previous one.
     */
    private void initList(){
        aAdpt = new AdminTrackerArrayAdapter(adminTrackerList,getActivity());
        lvTrackers.setAdapter(aAdpt);
        // Runs before the query starts; the callback that appends the new rows runs only when the
        // query returns.
        aAdpt.clearList();

        // tag_register rows are the list's only source, sorted ascending by their common name.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("tag_register");
        // include makes the query return the object that bUuid points to along with each row. This
        // is why getParseObject("bUuid").getString("type") below can read its fields without a
        // separate fetch.
        query.include("bUuid");
        query.orderByAscending("common");
        // Rows past the first 1000 in common-name order are not loaded.
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> obj, ParseException e) {
                // On failure only a warning is logged and no rows are appended.
                if (e == null) {
                    for(int i = 0;i < obj.size();i++){
                        ParseObject u = obj.get(i);
                        String id = u.getObjectId();
                        String cid = u.getString("control_id");
                        String common = u.getString("common");
                        String sn = u.getString("sn");
                        // Parse's getInt gives 0 for a missing subsc_code, and getBoolean below
                        // gives false for a missing show.
                        int subCode = u.getInt("subsc_code");
                        Date lastUpd = u.getUpdatedAt();
                        boolean show = u.getBoolean("show");
                        boolean isBeacon = false;
                        // major and minor are read for every row; the beacon branch reads them
                        // again and also takes the UUID string.
                        String major = u.getString("major"), minor = u.getString("minor");
                        String uuid = null;
                        boolean isLinked = false;
                        // A row whose isBeacon is missing or false keeps isBeacon false and uuid
                        // null. Only beacon rows read "type" from the included BeaconUUID object.
                        if(u.containsKey("isBeacon") && u.getBoolean("isBeacon")){
                            isBeacon = u.getBoolean("isBeacon");
                            uuid = u.getParseObject("bUuid").getString("type");
                            major = u.getString("major");
                            minor = u.getString("minor");
                        }
                        // A missing isLinked key leaves the default of false.
                        if(u.containsKey("isLinked"))
                            isLinked = u.getBoolean("isLinked");

                        // A row without an image gets a null bitmap in its AdminTrackerName.
                        ParseFile file = (ParseFile) u.get("image");
                        Bitmap bmp = null;
                        if(file!=null){
                            byte [] bytes = new byte[0];
                            try {
                                // getData downloads the file synchronously inside this callback.
                                // If it throws, bytes stays the empty array, decodeByteArray
                                // returns null for it, and bmp stays null.
                                bytes = file.getData();
                            } catch (ParseException e1) {
                                e1.printStackTrace();
                            }

                            BitmapFactory.Options myOptions = new BitmapFactory.Options();
                            myOptions.inDither = true;
                            myOptions.inScaled = false;
                            myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            myOptions.inPurgeable = true;

                            // Decodes with the default options; the call returns null when the
                            // bytes are not a decodable image.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            Paint paint = new Paint();
                            paint.setAntiAlias(true);
                            if (bitmap != null) {
                                // createBitmap followed by copy leaves bmp as a mutable ARGB_8888
                                // bitmap, separate from the decoded one.
                                Bitmap workingBitmap = Bitmap.createBitmap(bitmap);
                                bmp = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
                            }
                        }
                        // The second argument is always an empty string, and the update time is
                        // stored as Date.toString text. The ParseObject u is kept on the row so
                        // editTag can read its make, model, department, asset type, guid and
                        // asset_uuid.
                        adminTrackerList.add(new AdminTrackerName(common,"",subCode,cid,bmp,lastUpd.toString(),id,
                                show,u,isLinked,sn,major,minor,uuid,isBeacon));
                        // The adapter is notified after each appended row, not once after the
                        // loop.
                        aAdpt.notifyDataSetChanged();
                        // currPos stays -1 until a row is tapped in edit mode. After that, each
                        // reload scrolls back to that position over 1000 ms, and the scroll is
                        // started again for each appended row.
                        if(currPos>-1)
                            lvTrackers.smoothScrollToPositionFromTop(currPos,(listHeight/2)-(viewHeight/2),1000);
                    }
                }
                else{
                    Log.w("Parse", e.getMessage());
                }
            }
        });

        lvTrackers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode the tapped position is remembered for the scroll in the reload
                // after a save, then the edit dialog opens for the adapter item at that position.
                if(isEdit){
                    currPos = position;
                    editTag(position);
                }
                if(isRemove){
            }
        }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPreview != null)
            mPreview.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCameraSource != null)
            mCameraSource.release();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected on this
        // fragment.
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.frag_admin_trackers, container, false);
        return v;
    }

    /**
     * Shared by the camera capture and the gallery pick, so onActivityResult handles both results
     * in one branch.
     */
    private static final int CAMERA_REQUEST = 1;
    /**
     * Results under this code carry SCAN_RESULT extras, and onActivityResult copies the scanned
     * text into the serial field.
     */
    private static final int SCANNER_REQUEST_CODE = 2;
    public static final String IDTAG_DIR = "Tagwise Mobile";
    /**
     * Computed once, when the class is loaded, from the external storage root plus IDTAG_DIR.
     */
    public static final String IDTAG_ROOT = Environment
            .getExternalStorageDirectory().toString() + "/" + IDTAG_DIR;
    /**
     * The camera writes its picture to this file; the file name starts with a dot.
     */
    public static final String CAPTURE_PATH = IDTAG_ROOT + "/" + ".capture.jpg";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode){
            // Any result other than RESULT_OK, such as a cancelled capture, leaves tagBmp and the
            // image button unchanged.
            case(CAMERA_REQUEST):{
                if (resultCode == Activity.RESULT_OK) {
                    // A camera picture comes back without data, in the capture file.
                    Uri selectedImage = data != null && data.getData() != null ? data.getData() : Uri.fromFile(new File(CAPTURE_PATH));

                    // A gallery pick returns its content Uri in data and takes the first branch
                    // above. The Uri is decoded with 320 and 320 passed as size arguments, and a
                    // null result leaves tagBmp as it was.
                    Bitmap bmp = Bitmapper.loadFace(null,getActivity().getContentResolver(),selectedImage,320,320);
                    if(bmp!=null){
                        Log.d("bmpGet","onActivityResult() - Face bitmap w:" +bmp.getWidth() + " h:" +bmp.getHeight());
                        tagBmp = bmp;
                        // bImg is null once the tag dialog has closed, so only an open dialog's
                        // button is updated. The next dialog starts without tagBmp.
                        if(bImg!=null){
                            bImg.setImageBitmap(tagBmp);
                        }
                    }

                }
            }break;
            case(SCANNER_REQUEST_CODE):
            {
                // etSerial is null until the first add or edit dialog has opened, which is why it
                // is checked before use.
                if (resultCode == Activity.RESULT_OK) {
                    // The scanned text replaces whatever the serial field held.
                    String contents = data.getStringExtra("SCAN_RESULT");
                    if(etSerial!=null)
                        etSerial.setText(contents);
                    String format = data.getStringExtra("SCAN_RESULT_FORMAT");
                    // Handle successful scan
                    byte[] rawBytes = data.getByteArrayExtra("SCAN_RESULT_BYTES");
                    int intentOrientation = data.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
                    // getIntExtra returns the Integer.MIN_VALUE default when the orientation extra
                    // is absent, and that default is turned into null.
                    Integer orientation = (intentOrientation == Integer.MIN_VALUE) ? null : intentOrientation;
                    String errorCorrectionLevel = data.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");
                }

            }break;
        }
    }

    /**
     * Set when an image result arrives and reset to null when newTag or editTag opens. The save
     * code writes an image only when this is non-null, so an edit without a new pick leaves the
     * stored image as it was.
     */
    Bitmap tagBmp;
    final int RC_HANDLE_GMS = 9001;
    // permission request codes need to be < 256
    final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * Created by createCameraSource and released in onDestroy; it is built again on each scan that
     * has the camera permission.
     */
    CameraSource mCameraSource = null;
    /**
     * Points into the layout of the scanner dialog opened last, as does mGraphicOverlay.
     */
    CameraSourcePreview mPreview;
    GraphicOverlay mGraphicOverlay;
    TextView tvMode;
    /**
     * Kept as fields rather than locals so onActivityResult can write a scanned value into the
     * open dialog's serial field.
     */
    TextView etCid, etSerial;

    /**
     * Points at the image button of the dialog opened last. The add dialog's close paths and the
     * edit dialog's cancel paths set it to null, so a late image result updates only a dialog that
     * is still open.
     */
    ImageButton bImg;
    TimerTask timerTask;

    /**
     * Shared by the add and edit dialogs; their listeners dismiss whichever dialog this holds when
     * they run.
     */
    private AlertDialog m_add_tag = null;
    /**
     * Replaced by a new adapter on each initList call.
     */
    AdminTrackerArrayAdapter aAdpt;
    private AlertDialog m_scanner = null;
    /**
     * Position of the row last opened for editing, or -1 before any; initList scrolls back to it.
     */
    private int currPos = -1;
    private AlertDialog m_DevLink = null;
    private AlertDialog m_ImagePicker = null;
    private String tagName = null;

    String devName, devValue;

    /**
     * Opens the add dialog with empty fields. The lookup spinners start loading in the background,
     * and the beacon UUID list is loaded once and then cached. OK saves a new tag_register row
     * after fetching the domain role, then reloads the list.
     */
    private void newTag(){
        // Cleared so an image picked for an earlier dialog is not saved with this one.
        tagBmp = null;

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.d_add_tag, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setMessage("Add Tracker");

        final EditText etName = (EditText) layout.findViewById(R.id.editTextCommonName);
        // Stored in fields, unlike the other inputs, so onActivityResult can reach the serial
        // field.
        etCid = (EditText) layout.findViewById(R.id.editTextControlId);
        etSerial = (EditText) layout.findViewById(R.id.editTextSerial);
        Button bOk = (Button) layout.findViewById(R.id.buttonOk);
        Button bCancel = (Button) layout.findViewById(R.id.buttonCanc);
        final Button bLink = (Button) layout.findViewById(R.id.buttonLink);
        ToggleButton tbLoc = (ToggleButton) layout.findViewById(R.id.toggleButtonLoc);
        ToggleButton tbTmp = (ToggleButton) layout.findViewById(R.id.toggleButtonTemp);
        ToggleButton tbMot = (ToggleButton) layout.findViewById(R.id.toggleButtonMot);
        ToggleButton tbShow = (ToggleButton) layout.findViewById(R.id.toggleButtonShow);
        ImageButton ibScan = (ImageButton) layout.findViewById(R.id.imageButtonScan);
        final EditText edMajor = (EditText) layout.findViewById(R.id.editTextMaj);
        final EditText edMinor = (EditText) layout.findViewById(R.id.editTextMin);
        ToggleButton tbType = (ToggleButton) layout.findViewById(R.id.toggleButtonType);
        final LinearLayout llType = (LinearLayout) layout.findViewById(R.id.linearLayoutBeacon);
        bImg = (ImageButton) layout.findViewById(R.id.imageButtonTagImg);
        final Spinner spType = (Spinner) layout.findViewById(R.id.spinnerBType);
        final Spinner spMake = (Spinner) layout.findViewById(R.id.spinnerDevMake);
        final Spinner spModel = (Spinner) layout.findViewById(R.id.spinnerDevModel);
        final Spinner spDept = (Spinner) layout.findViewById(R.id.spinnerDepartment);
        final Spinner spDevType = (Spinner) layout.findViewById(R.id.spinnerAssetType);
        final EditText etGuid = (EditText) layout.findViewById(R.id.editTextGuid);
        final EditText etUuid = (EditText) layout.findViewById(R.id.editTextUuid);

        // null selections mean nothing is preselected. Each spinner has no adapter until its query
        // returns, and until then getSelectedItemPosition reports -1, which the save code's >0
        // checks skip.
        populateMake(spMake,spModel,null,null);
        populateDept(spDept,null);
        populateDevType(spDevType,null);

        // uuidList and uuidPo are parallel lists that are filled once and reused by later dialogs.
        // If the query fails or finds nothing, they stay empty and the next dialog queries again.
        if(uuidList.isEmpty()){
            // Only BeaconUUID rows that have a type are loaded, since that string is both the
            // spinner label and what editTag matches a record's UUID against.
            ParseQuery<ParseObject> query = new ParseQuery("BeaconUUID");
            query.whereExists("type");
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    // Both lists are appended in query order, so index i in uuidList names the
                    // object at index i in uuidPo.
                    if (objects != null && objects.size() > 0) {
                        for(int i = 0; i < objects.size(); i++){
                            uuidList.add(objects.get(i).getString("type"));
                            uuidPo.add(objects.get(i));
                            // The adapter is set once, after the last element has been appended.
                            if(i == objects.size()-1){
                                ArrayAdapter<String> uuidAdpt = new ArrayAdapter<String>(getActivity(),
                                        android.R.layout.simple_spinner_item, uuidList);
                                uuidAdpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spType.setAdapter(uuidAdpt);
                                uuidAdpt.notifyDataSetChanged();
                            }
                        }

                    }
                }
            });
        } else{
            // On the cached path the spinner gets a non-empty adapter at once, and a spinner
            // selects position 0 when given one. This lets the beacon check in the OK handler pass
            // without the user picking a UUID.
            ArrayAdapter<String> uuidAdpt = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, uuidList);
            uuidAdpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spType.setAdapter(uuidAdpt);
            uuidAdpt.notifyDataSetChanged();
        }

        ibScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runScanner();
            }
        });

        bImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without READ_EXTERNAL_STORAGE, the click only requests it, with request code 1,
                // through the activity. The picker opens on a later click once the permission is
                // held.
                if (ActivityCompat.checkSelfPermission(getActivity(),
                        android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    String[] permArr = new String[]{
                            android.Manifest.permission.READ_EXTERNAL_STORAGE};
                    ActivityCompat.requestPermissions(getActivity(), permArr, 1);
                } else {
                    imagePicker();
                }
            }
        });

        // Shows the beacon fields while the type toggle is checked and hides them otherwise.
        tbType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    llType.setVisibility(View.VISIBLE);
                }
                else{
                    llType.setVisibility(View.GONE);
                }
            }
        });

        // Cancelling with back or an outside tap does the same cleanup as the Cancel button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                m_add_tag.dismiss();
                bImg = null;
            }
        });

        // The link button is hidden in the add dialog; editTag leaves its visibility unchanged.
        bLink.setVisibility(View.GONE);
        bOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving goes ahead only when the name or the control id is non-empty, and a
                // beacon only once a UUID is selected.
                if((!etName.getText().toString().equals("") || !etCid.getText().toString().equals(""))
                        && (!tbType.isChecked() || spType.getSelectedItemPosition() >= 0)){
                    // Disabled to stop a second submission while the role lookup and the save run.
                    // It is enabled again when no role is found and when the save completes.
                    bOk.setEnabled(false);

                    // The role is looked up by the objectId saved in shared preferences under
                    // "domainId".
                    String domainId = SharedPrefUtil.getPref("domainId",
                            v.getContext());
                    ParseQuery<ParseRole> roleQuery = ParseRole.getQuery();
                    roleQuery.whereEqualTo("objectId", domainId);
                    roleQuery.getFirstInBackground(new GetCallback<ParseRole>() {

                        @Override
                        public void done(final ParseRole parseRole, ParseException arg1) {
                            // With no matching role the save stops here, and the dialog stays open
                            // with the error message.
                            if (parseRole == null) {
                                bOk.setEnabled(true);
                                Toast.makeText(getActivity(), arg1.getMessage(), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            ParseObject tag_register = new ParseObject("tag_register");
                            // A new ParseACL grants no one access, so after these two calls the
                            // domain role is the one granted read and write on the row.
                            ParseACL acl = new ParseACL();
                            acl.setRoleReadAccess(parseRole, true);
                            acl.setRoleWriteAccess(parseRole, true);

                            tag_register.put("common",etName.getText().toString());
                            tag_register.put("control_id", etCid.getText().toString());
                            tag_register.put("sn", etSerial.getText().toString());
                            tag_register.put("domain",parseRole);
                            tag_register.put("show",tbShow.isChecked());
                            tag_register.put("subsc_rssi", tbLoc.isChecked());
                            tag_register.put("subsc_accel", tbMot.isChecked());
                            tag_register.put("subsc_temp", tbTmp.isChecked());
                            // subsc_code is derived from the same three toggles stored just above,
                            // and editTag sets the toggles back from this code with
                            // ParseUtils.isSubscribed.
                            tag_register.put("subsc_code", ParseUtils.getSubCode(tbLoc.isChecked(), tbTmp.isChecked(), tbMot.isChecked()));
                            tag_register.put("isBeacon", tbType.isChecked());
                            // bUuid is taken from the UUID spinner position, whose index lines up
                            // with uuidPo, once the UUIDs have loaded.
                            if(spType.getSelectedItemPosition() >= 0)
                                tag_register.put("bUuid", uuidPo.get(spType.getSelectedItemPosition()));
                            // Position 0 of each lookup spinner is its "Select ..." header, so
                            // position p maps to index p-1 of the list from that spinner's latest
                            // query. For example, make position 3 saves poMake.get(2).
                            if(spMake.getSelectedItemPosition()>0)
                                tag_register.put("make",poMake.get(spMake.getSelectedItemPosition()-1));
                            if(spModel.getSelectedItemPosition()>0)
                                tag_register.put("model",poModel.get(spModel.getSelectedItemPosition()-1));
                            if(spDept.getSelectedItemPosition()>0)
                                tag_register.put("department",poDept.get(spDept.getSelectedItemPosition()-1));
                            if(spDevType.getSelectedItemPosition()>0)
                                tag_register.put("asset_type",poDevType.get(spDevType.getSelectedItemPosition()-1));
                            // Empty text fields are left out instead of being saved as empty
                            // strings.
                            if(!etGuid.getText().toString().isEmpty())
                                tag_register.put("guid",etGuid.getText().toString());
                            if(!etUuid.getText().toString().isEmpty())
                                tag_register.put("asset_uuid",etUuid.getText().toString());
                            if(!edMajor.getText().toString().isEmpty())
                                tag_register.put("major", edMajor.getText().toString());
                            if(!edMinor.getText().toString().isEmpty())
                                tag_register.put("minor", edMinor.getText().toString());
                            // Compressed as PNG, which is lossless and so ignores the quality
                            // value of 100, and attached as image.png.
                            if(tagBmp!=null){
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                tagBmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                byte[] byteArray = stream.toByteArray();
                                ParseFile file = new ParseFile("image.png", byteArray);
                                tag_register.put("image", file);
                            }

                            tag_register.setACL(acl);
                            // Both outcomes dismiss the dialog, clear bImg and reload the list;
                            // only a success shows a toast.
                            tag_register.saveInBackground(new SaveCallback() {
                                public void done(com.parse.ParseException e) {
                                    bOk.setEnabled(true);
                                    if (e == null) {
                                        Toast.makeText(getActivity(), "Tag Saved",
                                                Toast.LENGTH_SHORT).show();
                                        bImg = null;
                                        m_add_tag.dismiss();
                                    }
                                    else {
                                        bImg = null;
                                        m_add_tag.dismiss();
                                    }
                                    initList();
                                }
                            });
                        }
                    });
                }
            }

        });

        // Closes without saving, and the list is not reloaded.
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_add_tag.dismiss();
                bImg = null;
            }
        });

        // show returns the created dialog. The listeners above read m_add_tag when they run, so
        // they act on this dialog.
        m_add_tag = builder.show();
    }

    /**
     * Fills the asset type spinner from the AssetType class: "Select Asset Type", then each name
     * in query order, then "Add Asset Type". It preselects the entry whose objectId matches
     * parseObject, and choosing the last entry opens createInputDialog for AssetType. With 3
     * types, position 0 is the header, 1 to 3 are types and 4 is Add, and 4 equals
     * poDevTypeList.size()+1.
     */
    private void populateDevType(final Spinner spDevType,final ParseObject parseObject){
        // Cleared synchronously, while the header and names are added later in the callback; the
        // same list object backs each adapter built here.
        devTypeList.clear();
        devPos = -1;
        ParseQuery<ParseObject> makeQuery = new ParseQuery<ParseObject>("AssetType");
        makeQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> poDevTypeList, ParseException e) {
                // The header is added in both branches, including when the query fails and the
                // result list is null.
                devTypeList.add("Select Asset Type");
                if(poDevTypeList!=null && poDevTypeList.size()>0){
                    // Only a non-empty result replaces poDevType, the list the save code indexes
                    // with position-1.
                    poDevType = poDevTypeList;
                    for(int i = 0;i<poDevTypeList.size();i++){
                        String makeName = poDevTypeList.get(i).getString("name");
                        devTypeList.add(makeName);
                        // Matched on objectId alone, so an unfetched pointer read from the record
                        // is enough. devPos becomes the query index of the match;
                        // setSelection(devPos+1) then skips the header, and with no match -1+1
                        // selects the header.
                        if(parseObject!=null && parseObject.getObjectId().contains(poDevTypeList.get(i).getObjectId()))
                            devPos = i;

                        if(i==poDevTypeList.size()-1){
                            devTypeList.add("Add Asset Type");
                            ArrayAdapter<String> uuidAdpt = new ArrayAdapter<String>(getActivity(),
                                    android.R.layout.simple_spinner_item, devTypeList);
                            uuidAdpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spDevType.setAdapter(uuidAdpt);
                            uuidAdpt.notifyDataSetChanged();
                            if(parseObject!=null){
                                spDevType.setSelection(devPos+1);
                            }
                            // The listener reacts only to the trailing Add entry; other choices
                            // are read from the spinner position at save time.
                            spDevType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    if (i == poDevTypeList.size()+1) {
                                        createInputDialog(spDevType, "AssetType", "Create Asset Type", "Input the asset type");
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                        }
                    }
                } else{
                    // An empty or failed query leaves only the header and "Add Asset Type", so
                    // position 1 opens the create dialog.
                    devTypeList.add("Add Asset Type");
                    ArrayAdapter<String> uuidAdpt = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_item, devTypeList);
                    uuidAdpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spDevType.setAdapter(uuidAdpt);
                    uuidAdpt.notifyDataSetChanged();
                    spDevType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            if (i == 1) {
                                createInputDialog(spDevType,"AssetType","Create Asset Type", "Input the asset type");
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Uses the same scheme as populateDevType for the AssetDepartment class, with deptList,
     * deptPos and poDept. The header is at 0, departments are at 1 to n, and "Add Department" is
     * at n+1.
     */
    private void populateDept(final Spinner spDept,final ParseObject parseObject){

        deptList.clear();
        deptPos = -1;
        ParseQuery<ParseObject> makeQuery = new ParseQuery<ParseObject>("AssetDepartment");
        makeQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> poDeptList, ParseException e) {
                deptList.add("Select Department");
                if(poDeptList!=null && poDeptList.size()>0){
                    // poDept changes only on a non-empty result.
                    poDept = poDeptList;
                    for(int i = 0;i<poDeptList.size();i++){
                        String makeName = poDeptList.get(i).getString("name");
                        deptList.add(makeName);
                        // Matched on objectId alone, so a pointer read from the record works
                        // without fetching it.
                        if(parseObject!=null && parseObject.getObjectId().contains(poDeptList.get(i).getObjectId()))
                            deptPos = i;

                        if(i==poDeptList.size()-1){
                            deptList.add("Add Department");
                            ArrayAdapter<String> uuidAdpt = new ArrayAdapter<String>(getActivity(),
                                    android.R.layout.simple_spinner_item, deptList);
                            uuidAdpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spDept.setAdapter(uuidAdpt);
                            uuidAdpt.notifyDataSetChanged();
                            if(parseObject!=null){
                                // deptPos+1 skips the header; with no match it is 0, which is the
                                // header.
                                spDept.setSelection(deptPos+1);
                            }
                            spDept.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    // With 2 departments, position 3 is "Add Department".
                                    if (i == poDeptList.size()+1) {
                                        createInputDialog(spDept, "AssetDepartment", "Create Department", "Input the Department");
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                        }
                    }
                } else{
                    // When nothing is returned, position 1 is the Add entry.
                    deptList.add("Add Department");
                    ArrayAdapter<String> uuidAdpt = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_item, deptList);
                    uuidAdpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spDept.setAdapter(uuidAdpt);
                    uuidAdpt.notifyDataSetChanged();
                    spDept.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            if (i == 1) {
                                createInputDialog(spDept,"AssetDepartment","Create Department", "Input the Department");
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Fills the make spinner from AssetMake in the same layout of header, names and "Add Make",
     * preselecting parseObject's make. Models depend on the make, so the model spinner and
     * modelList are emptied first and are filled only by populateModel once a real make is chosen.
     * currentModel is passed on to that call so an edited record's model gets preselected.
     */
    private void populateMake(final Spinner spMake,final Spinner spModel,final ParseObject parseObject,final ParseObject currentModel){
        modelList.clear();
        // The model spinner has no adapter until a make is chosen, so its position reads -1 and no
        // model is saved.
        spModel.setAdapter(null);
        spModel.invalidate();
        // The old make adapter is removed before makeList, which it shares, is cleared.
        spMake.setAdapter(null);
        makeList.clear();
        makePos = -1;
        ParseQuery<ParseObject> makeQuery = new ParseQuery<ParseObject>("AssetMake");
        makeQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> poMakeList, ParseException e) {
                makeList.add("Select Make");
                if(poMakeList!=null && poMakeList.size()>0){
                    poMake = poMakeList;
                    for(int i = 0;i<poMakeList.size();i++){
                        String makeName = poMakeList.get(i).getString("name");
                        makeList.add(makeName);
                        // makePos is the matching make's index in the query list;
                        // setSelection(makePos+1) below accounts for the header.
                        if(parseObject!=null && parseObject.getObjectId().contains(poMakeList.get(i).getObjectId()))
                            makePos = i;

                        if(i==poMakeList.size()-1){
                            makeList.add("Add Make");
                            ArrayAdapter<String> uuidAdpt = new ArrayAdapter<String>(getActivity(),
                                    android.R.layout.simple_spinner_item, makeList);
                            uuidAdpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spMake.setAdapter(uuidAdpt);
                            uuidAdpt.notifyDataSetChanged();
                            if(parseObject!=null){
                                spMake.setSelection(makePos+1);
                            }
                            spMake.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    // With 4 makes, position 5 opens createInputMakeDialog, and
                                    // positions 1 to 4 load the models of
                                    // poMakeList.get(position-1). The header at 0 does nothing.
                                    if (i == poMakeList.size()+1) {
                                        createInputMakeDialog(spMake, spModel);
                                    } else if(i!= 0){
                                        populateModel(spMake,spModel,poMakeList.get(i-1),currentModel);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                        }
                    }
                } else{
                    makeList.add("Add Make");
                    ArrayAdapter<String> uuidAdpt = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_item, makeList);
                    uuidAdpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spMake.setAdapter(uuidAdpt);
                    uuidAdpt.notifyDataSetChanged();
                    spMake.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // With no makes, position 1 opens the create dialog and no model query
                            // is made.
                            if (i == 1) {
                                createInputMakeDialog(spMake,spModel);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                }
            }
        });
    }

    /**
     * Fills the model spinner from AssetModel rows whose make pointer equals selectedMake, using
     * the same layout of header, names and "Add Model". It preselects currentModel, and its Add
     * entry opens createInputModelDialog for selectedMake.
     */
    private void populateModel(final Spinner spMake,final Spinner spModel,final ParseObject selectedMake,final ParseObject currentModel){
        spModel.setAdapter(null);
        modelList.clear();
        modelPos = -1;
        ParseQuery<ParseObject> modelQuery = new ParseQuery<ParseObject>("AssetModel");
        modelQuery.whereEqualTo("make", selectedMake);
        modelQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> poModelList, ParseException e) {
                modelList.add("Select Model");
                if(poModelList!=null && poModelList.size()>0){
                    // poModel is replaced only when the make has models. With none, the spinner
                    // holds just the header and the Add entry, and the earlier poModel stays.
                    poModel = poModelList;
                    for(int i = 0;i<poModelList.size();i++){
                        String modelName = poModelList.get(i).getString("name");
                        modelList.add(modelName);
                        // poModel was set to poModelList just above, so poModel.get(i) is the i-th
                        // returned model, matched by objectId.
                        if(currentModel!=null && currentModel.getObjectId().contains(poModel.get(i).getObjectId()))
                            modelPos = i;

                        if(i==poModelList.size()-1){
                            modelList.add("Add Model");
                            ArrayAdapter<String> uuidAdpt = new ArrayAdapter<String>(getActivity(),
                                    android.R.layout.simple_spinner_item, modelList);
                            uuidAdpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spModel.setAdapter(uuidAdpt);
                            uuidAdpt.notifyDataSetChanged();
                            if(currentModel!=null){
                                // With no match modelPos stays -1, and -1+1 selects the header.
                                spModel.setSelection(modelPos+1);
                            }
                            spModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    // With 2 models, position 3 is "Add Model".
                                    if (i == poModelList.size()+1) {
                                        createInputModelDialog(spMake,spModel,selectedMake);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {
                                }
                            });
                        }
                    }
                } else{
                    modelList.add("Add Model");
                    ArrayAdapter<String> uuidAdpt = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_item, modelList);
                    uuidAdpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spModel.setAdapter(uuidAdpt);
                    uuidAdpt.notifyDataSetChanged();
                    spModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            if (i == 1) {
                                createInputModelDialog(spMake,spModel,selectedMake);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                }
            }
        });
    }

    /**
     * Create dialog shared by the single-name lookup classes. It saves a row with the typed name
     * and the domain role's ACL into table, then refills the spinner that opened it. When
     * refilling, only AssetType and AssetDepartment are matched, by a substring test on the table
     * name.
     */
    private void createInputDialog(Spinner spinner, String table,String title, String desc){
        final Spinner spTempMake = spinner;
        final String tableName = table;
        View inputLayout = LayoutInflater.from(getActivity()).inflate(R.layout.d_input,null);
        AlertDialog.Builder inputBuilder = new AlertDialog.Builder(getActivity());
        inputBuilder.setView(inputLayout);
        TextView tvTitle = (TextView) inputLayout.findViewById(R.id.textViewTitle);
        TextView tvDesc = (TextView) inputLayout.findViewById(R.id.textViewDesc);
        final EditText etInput = (EditText) inputLayout.findViewById(R.id.editTextInput);
        Button bCreate = (Button) inputLayout.findViewById(R.id.buttonCreate);
        Button bCancel = (Button) inputLayout.findViewById(R.id.buttonCncl);

        tvTitle.setText(title);
        tvDesc.setText(desc);

        bCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank name only shows a toast and keeps the dialog open.
                if(etInput.getText().length()>0){

                    String domainId = SharedPrefUtil.getPref("domainId",
                            v.getContext());
                    ParseQuery<ParseRole> roleQuery = ParseRole.getQuery();
                    roleQuery.whereEqualTo("objectId", domainId);
                    roleQuery.getFirstInBackground(new GetCallback<ParseRole>() {

                        @Override
                        public void done(final ParseRole parseRole, ParseException arg1) {
                            if (parseRole == null) {
                                Toast.makeText(getActivity(), arg1.getMessage(), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            ParseACL acl = new ParseACL();
                            acl.setRoleReadAccess(parseRole, true);
                            acl.setRoleWriteAccess(parseRole, true);

                            // The row gets only a name and the role's ACL.
                            ParseObject AssetMake = new ParseObject(tableName);
                            AssetMake.setACL(acl);
                            AssetMake.put("name",etInput.getText().toString());

                            AssetMake.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    // On failure the dialog stays open with no message.
                                    if(e==null){

                                        // Refilling also moves the spinner off its Add entry and
                                        // back to the header, since no selection is passed.
                                        if(tableName.contains("AssetType")){
                                            populateDevType(spTempMake,null);
                                        } else if(tableName.contains("AssetDepartment")){
                                            populateDept(spTempMake,null);
                                        }

                                        m_input.dismiss();
                                    }
                                }
                            });
                        }
                    });

                } else{
                    Toast.makeText(getActivity(),"Input is blank",Toast.LENGTH_LONG).show();
                }
            }
        });

        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel refills the spinner too, so it does not stay on the Add entry that opened
                // this dialog.
                if(tableName.contains("AssetType")){
                    populateDevType(spTempMake,null);
                } else if(tableName.contains("AssetDepartment")){
                    populateDept(spTempMake,null);
                }

                m_input.dismiss();
            }
        });

        // m_input is shared with the other create dialogs, and their listeners dismiss whichever
        // dialog it holds when they run.
        m_input = inputBuilder.show();
    }

    /**
     * Create dialog for a new AssetMake row. After a save or a cancel, populateMake refills the
     * make spinner and empties the model spinner, leaving both on their headers.
     */
    private void createInputMakeDialog(Spinner spMake, Spinner spModel){
        final Spinner spTempMake = spMake;
        final Spinner spTempModel = spModel;

        View inputLayout = LayoutInflater.from(getActivity()).inflate(R.layout.d_input,null);
        AlertDialog.Builder inputBuilder = new AlertDialog.Builder(getActivity());
        inputBuilder.setView(inputLayout);
        TextView tvTitle = (TextView) inputLayout.findViewById(R.id.textViewTitle);
        TextView tvDesc = (TextView) inputLayout.findViewById(R.id.textViewDesc);
        final EditText etInput = (EditText) inputLayout.findViewById(R.id.editTextInput);
        Button bCreate = (Button) inputLayout.findViewById(R.id.buttonCreate);
        Button bCancel = (Button) inputLayout.findViewById(R.id.buttonCncl);

        tvTitle.setText("Add Make");
        tvDesc.setText("Add the make of the asset");

        bCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank name only shows a toast.
                if(etInput.getText().length()>0){

                    String domainId = SharedPrefUtil.getPref("domainId",
                            v.getContext());
                    ParseQuery<ParseRole> roleQuery = ParseRole.getQuery();
                    roleQuery.whereEqualTo("objectId", domainId);
                    roleQuery.getFirstInBackground(new GetCallback<ParseRole>() {

                        @Override
                        public void done(final ParseRole parseRole, ParseException arg1) {
                            if (parseRole == null) {
                                Toast.makeText(getActivity(), arg1.getMessage(), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            ParseObject tag_register = new ParseObject("tag_register");
                            ParseACL acl = new ParseACL();
                            acl.setRoleReadAccess(parseRole, true);
                            acl.setRoleWriteAccess(parseRole, true);

                            ParseObject AssetMake = new ParseObject("AssetMake");
                            AssetMake.setACL(acl);
                            AssetMake.put("name",etInput.getText().toString());

                            AssetMake.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    // On failure the dialog stays open.
                                    if(e==null){
                                        populateMake(spTempMake, spTempModel, null, null);
                                        m_input.dismiss();
                                    }
                                }
                            });
                        }
                    });

                } else{
                    Toast.makeText(getActivity(),"Input is blank",Toast.LENGTH_LONG).show();
                }
            }
        });

        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refilling moves the make spinner off "Add Make".
                populateMake(spTempMake,spTempModel, null, null);
                m_input.dismiss();
            }
        });

        m_input = inputBuilder.show();
    }

    /**
     * Create dialog for an AssetModel row linked to poSel through its make pointer. After a save
     * or a cancel, populateMake runs again with poSel as the selection, which reselects that make
     * so its models, including a new one, load again.
     */
    private void createInputModelDialog(Spinner spMake, Spinner spModel, ParseObject poSel){

        makeInputList.clear();
        final ParseObject parObj = poSel;
        final Spinner spTempMake = spMake;
        final Spinner spTempModel = spModel;

        View inputLayout = LayoutInflater.from(getActivity()).inflate(R.layout.d_input_model,null);
        AlertDialog.Builder inputBuilder = new AlertDialog.Builder(getActivity());
        inputBuilder.setView(inputLayout);
        TextView tvTitle = (TextView) inputLayout.findViewById(R.id.textViewTitle);
        TextView tvDesc = (TextView) inputLayout.findViewById(R.id.textViewDesc);
        final EditText etInput = (EditText) inputLayout.findViewById(R.id.editTextInput);
        Button bCreate = (Button) inputLayout.findViewById(R.id.buttonCreate);
        Button bCancel = (Button) inputLayout.findViewById(R.id.buttonCncl);
        final Spinner spinner = (Spinner) inputLayout.findViewById(R.id.spinnerMakePar);

        tvTitle.setText("Add Model");
        // poSel comes from the make query, so its name is available for the description.
        tvDesc.setText("Add the model of the asset under the Make \"" + poSel.getString("name") + "\"");

        bCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(etInput.getText().length()>0){

                    String domainId = SharedPrefUtil.getPref("domainId",
                            v.getContext());
                    ParseQuery<ParseRole> roleQuery = ParseRole.getQuery();
                    roleQuery.whereEqualTo("objectId", domainId);
                    roleQuery.getFirstInBackground(new GetCallback<ParseRole>() {

                        @Override
                        public void done(final ParseRole parseRole, ParseException arg1) {
                            if (parseRole == null) {
                                Toast.makeText(getActivity(), arg1.getMessage(), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            ParseACL acl = new ParseACL();
                            acl.setRoleReadAccess(parseRole, true);
                            acl.setRoleWriteAccess(parseRole, true);

                            ParseObject AssetMake = new ParseObject("AssetModel");
                            AssetMake.setACL(acl);
                            AssetMake.put("name",etInput.getText().toString());
                            // The make pointer ties the model to poSel, which is what
                            // populateModel's whereEqualTo("make", ...) filters on.
                            AssetMake.put("make",parObj);

                            AssetMake.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if(e==null){
                                        // No model is preselected after the refill.
                                        populateMake(spTempMake, spTempModel, parObj, null);
                                        m_input.dismiss();
                                    }
                                }
                            });
                        }
                    });

                } else{
                    Toast.makeText(getActivity(),"Input is blank",Toast.LENGTH_LONG).show();
                }
            }
        });

        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel also refills, so neither spinner stays on an Add entry.
                populateMake(spTempMake,spTempModel, parObj, null);
                m_input.dismiss();
            }
        });

        m_input = inputBuilder.show();
    }

    /**
     * Opens the shared dialog filled from the adapter row at pos and saves changes into the
     * existing tag_register row with that objectId. The lookup spinners preselect the record's
     * pointers, the UUID spinner selects the stored UUID, and the subscription toggles come from
     * subCode. A new image is written only if one is picked.
     */
    private void editTag(int pos){
        // Cleared so only an image picked in this dialog is saved.
        tagBmp = null;

        AdminTrackerName trkList = aAdpt.getItem(pos);
        String gName = trkList.getName();
        String gId = trkList.getObjectId();
        String gCid = trkList.getCid();
        Bitmap gBmp = trkList.getBitmap();
        String gSerial = trkList.getSn();
        int subCode = trkList.getSubCode();
        boolean show = trkList.getShow();
        String gMaj = trkList.getMajor();
        String gMin = trkList.getMinor();
        String gUuid = trkList.getUuid();
        // The row's ParseObject supplies the lookup pointers and the guid and asset_uuid fields.
        ParseObject obj = trkList.getParseObject();
        boolean isBeacon = trkList.getBeacon();

        if(gUuid!=null)
            Log.d("uuidPos",""+gUuid);
        else
            Log.d("uuidPos","UUID is empty");
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.d_add_tag, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setMessage("Edit Tracker");


        final EditText etName = (EditText) layout.findViewById(R.id.editTextCommonName);
        etCid = (EditText) layout.findViewById(R.id.editTextControlId);
        etSerial = (EditText) layout.findViewById(R.id.editTextSerial);
        Button bOk = (Button) layout.findViewById(R.id.buttonOk);
        Button bCancel = (Button) layout.findViewById(R.id.buttonCanc);
        Button button = (Button) layout.findViewById(R.id.buttonLink);
        ToggleButton tbLoc = (ToggleButton) layout.findViewById(R.id.toggleButtonLoc);
        ToggleButton tbTmp = (ToggleButton) layout.findViewById(R.id.toggleButtonTemp);
        ToggleButton tbMot = (ToggleButton) layout.findViewById(R.id.toggleButtonMot);
        ToggleButton tbShow = (ToggleButton) layout.findViewById(R.id.toggleButtonShow);
        ImageButton ibScan = (ImageButton) layout.findViewById(R.id.imageButtonScan);
        final EditText edMajor = (EditText) layout.findViewById(R.id.editTextMaj);
        final EditText edMinor = (EditText) layout.findViewById(R.id.editTextMin);
        final Spinner spType = (Spinner) layout.findViewById(R.id.spinnerBType);
        ToggleButton tbType = (ToggleButton) layout.findViewById(R.id.toggleButtonType);
        final LinearLayout llType = (LinearLayout) layout.findViewById(R.id.linearLayoutBeacon);
        bImg = (ImageButton) layout.findViewById(R.id.imageButtonTagImg);
        final Spinner spMake = (Spinner) layout.findViewById(R.id.spinnerDevMake);
        final Spinner spModel = (Spinner) layout.findViewById(R.id.spinnerDevModel);
        final Spinner spDept = (Spinner) layout.findViewById(R.id.spinnerDepartment);
        final Spinner spDevType = (Spinner) layout.findViewById(R.id.spinnerAssetType);
        final EditText etGuid = (EditText) layout.findViewById(R.id.editTextGuid);
        final EditText etUuid = (EditText) layout.findViewById(R.id.editTextUuid);

        // Passes the record's pointers for preselection; a pointer missing on the record comes
        // back null, and the spinner then shows its header.
        populateMake(spMake,spModel,obj.getParseObject("make"),obj.getParseObject("model"));
        populateDept(spDept,obj.getParseObject("department"));
        populateDevType(spDevType,obj.getParseObject("asset_type"));


        // Uses the same cached parallel lists as newTag, and here the stored UUID string is also
        // selected.
        if(uuidList.isEmpty()){
            ParseQuery<ParseObject> query = new ParseQuery("BeaconUUID");
            query.whereExists("type");
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if (objects != null && objects.size() > 0) {
                        for(int i = 0; i < objects.size(); i++){
                            uuidList.add(objects.get(i).getString("type"));
                            uuidPo.add(objects.get(i));
                            if(i == objects.size()-1){
                                ArrayAdapter<String> uuidAdpt = new ArrayAdapter<String>(getActivity(),
                                        android.R.layout.simple_spinner_item, uuidList);
                                uuidAdpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spType.setAdapter(uuidAdpt);
                                if(gUuid!=null)
                                {
                                    // indexOf gives the first matching position in uuidList, or -1
                                    // when the stored UUID string is not in it.
                                    int uuidPos = uuidList.indexOf(gUuid);
                                    Log.d("uuidPos",": "+ gUuid);
                                    Log.d("uuidPos",": "+ uuidList.toString());
                                    Log.d("uuidPos",""+uuidPos);
                                    spType.setSelection(uuidPos);
                                    uuidAdpt.notifyDataSetChanged();
                                }

                            }
                        }
                    }
                }
            });
        } else{
            // On the cached path the adapter and the selection are set before the dialog shows.
            ArrayAdapter<String> uuidAdpt = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, uuidList);
            uuidAdpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spType.setAdapter(uuidAdpt);
            if(gUuid!=null)
            {
                int uuidPos = uuidList.indexOf(gUuid);
                Log.d("uuidPos", uuidList.toString());
                Log.d("uuidPos","" + uuidPos);
                spType.setSelection(uuidPos);
                uuidAdpt.notifyDataSetChanged();
            }
        }

        // Each toggle is set by testing subCode with ParseUtils.isSubscribed against its own fixed
        // key. These are the same three toggles that getSubCode combines on save.
        if(ParseUtils.isSubscribed(subCode, "8L0MIOGXrE"))
            tbLoc.setChecked(true);
        else tbLoc.setChecked(false);
        if(ParseUtils.isSubscribed(subCode, "TuepoxTiiN"))
            tbTmp.setChecked(true);
        else tbTmp.setChecked(false);
        if(ParseUtils.isSubscribed(subCode, "I5Aj1rpuDu"))
            tbMot.setChecked(true);
        else tbMot.setChecked(false);

        // The listener is attached before setChecked(isBeacon), so for a beacon record the change
        // runs it and shows the beacon fields.
        tbType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    llType.setVisibility(View.VISIBLE);
                }
                else{
                    llType.setVisibility(View.GONE);
                }
            }
        });
        tbType.setChecked(isBeacon);
        ibScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runScanner();
            }
        });

        etName.setText(gName);
        // etCid and etSerial are the fields that now point at this dialog's inputs.
        etCid.setText(gCid);
        etSerial.setText(gSerial);
        // getString returns null for a missing key, and setText with null shows an empty field.
        etGuid.setText(obj.getString("guid"));
        etUuid.setText(obj.getString("asset_uuid"));
        tagName = trkList.getObjectId().substring(0, 4);
        edMajor.setText(gMaj);
        edMinor.setText(gMin);
        // Same layout as the add dialog, relabelled for saving.
        bOk.setText("Save");

        tbShow.setChecked(show);

        // The stored image is only displayed. tagBmp stays null unless a new image is picked, so
        // the save does not rewrite the image.
        if(gBmp!=null)
            bImg.setImageBitmap(gBmp);


            // Uses the same permission-then-picker flow as the add dialog.
            bImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ActivityCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        String[] permArr = new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE};
                        ActivityCompat.requestPermissions(getActivity(), permArr, 1);
                    } else {
                        imagePicker();
                    }
                }
            });

            // Cancelling with back or an outside tap clears bImg like the Cancel button does, but
            // does not reload the list.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    m_add_tag.dismiss();
                    bImg = null;
                }
            });

            // Unlike in the add dialog, OK stays enabled while the role lookup and the save run.
            bOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same check as in the add dialog: a name or a control id is needed, and a
                    // beacon also needs a selected UUID.
                    if ((!etName.getText().toString().equals("") || !etCid.getText().toString().equals(""))
                            && (!tbType.isChecked() || spType.getSelectedItemPosition() >= 0)) {

                        String domainId = SharedPrefUtil.getPref("domainId",
                                v.getContext());
                        ParseQuery<ParseRole> roleQuery = ParseRole.getQuery();
                        roleQuery.whereEqualTo("objectId", domainId);
                        roleQuery.getFirstInBackground(new GetCallback<ParseRole>() {

                            @Override
                            public void done(final ParseRole parseRole, ParseException arg1) {
                                if (parseRole == null) {
                                    Toast.makeText(getActivity(), arg1.getMessage(), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // createWithoutData refers to the existing row by objectId without
                                // fetching it. Only the keys put below are sent, so any key
                                // skipped here, such as an empty guid or a make left on its
                                // header, keeps its stored value.
                                ParseObject tag_register = ParseObject.createWithoutData("tag_register", gId);

                                ParseACL acl = new ParseACL();
                                acl.setRoleReadAccess(parseRole, true);
                                acl.setRoleWriteAccess(parseRole, true);

                                tag_register.put("common", etName.getText().toString());
                                tag_register.put("control_id", etCid.getText().toString());
                                tag_register.put("sn", etSerial.getText().toString());
                                tag_register.put("domain", parseRole);
                                tag_register.put("show", tbShow.isChecked());
                                tag_register.put("subsc_rssi", tbLoc.isChecked());
                                tag_register.put("subsc_accel", tbMot.isChecked());
                                tag_register.put("subsc_temp", tbTmp.isChecked());
                                tag_register.put("subsc_code", ParseUtils.getSubCode(tbLoc.isChecked(), tbTmp.isChecked(), tbMot.isChecked()));
                                tag_register.put("isBeacon", tbType.isChecked());
                                if(spMake.getSelectedItemPosition()>0)
                                    tag_register.put("make",poMake.get(spMake.getSelectedItemPosition()-1));
                                if(spModel.getSelectedItemPosition()>0)
                                    tag_register.put("model",poModel.get(spModel.getSelectedItemPosition()-1));
                                if(spDept.getSelectedItemPosition()>0)
                                    tag_register.put("department",poDept.get(spDept.getSelectedItemPosition()-1));
                                if(spDevType.getSelectedItemPosition()>0)
                                    tag_register.put("asset_type",poDevType.get(spDevType.getSelectedItemPosition()-1));
                                if(!etGuid.getText().toString().isEmpty())
                                    tag_register.put("guid",etGuid.getText().toString());
                                if(!etUuid.getText().toString().isEmpty())
                                    tag_register.put("asset_uuid",etUuid.getText().toString());
                                // Beacon fields are written only while the type toggle is checked,
                                // and then major and minor are saved even when empty. Unchecking
                                // the toggle stores isBeacon false and leaves the stored bUuid,
                                // major and minor unchanged.
                                if(tbType.isChecked()) {
                                    tag_register.put("major", edMajor.getText().toString());
                                    Log.d("save","saving beacon");
                                    // The position maps straight to uuidPo, since the UUID spinner
                                    // has no header.
                                    tag_register.put("bUuid", uuidPo.get(spType.getSelectedItemPosition()));
                                    tag_register.put("minor", edMinor.getText().toString());
                                }else{
                                    Log.d("save","NOT saving beacon");
                                }


                                if (tagBmp != null) {
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    tagBmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                    byte[] byteArray = stream.toByteArray();
                                    ParseFile file = new ParseFile("image.png", byteArray);
                                    tag_register.put("image", file);
                                }

                                tag_register.setACL(acl);
                                // On success the list reloads, scrolling back to currPos, and the
                                // dialog closes. On failure the dialog stays open with a toast,
                                // and the error is logged.
                                tag_register.saveInBackground(new SaveCallback() {
                                    public void done(com.parse.ParseException e) {
                                        if (e == null) {
                                            Toast.makeText(getActivity(), "Tag Saved",
                                                    Toast.LENGTH_SHORT).show();
                                            initList();
                                            m_add_tag.dismiss();
                                        } else {
                                            Toast.makeText(getActivity(),"Error, please try again", Toast.LENGTH_SHORT).show();
                                            Log.w("tagwise",e.getMessage());
                                        }
                                    }
                                });

                            }
                        });
                    }
                }
            });

            // Cancel reloads the list before clearing bImg.
            bCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_add_tag.dismiss();
                    initList();
                    bImg = null;
                }
            });

        m_add_tag = builder.show();
    }

    /**
     * Requests the camera permission directly unless a rationale should be shown. In that case an
     * indefinite Snackbar over the scanner overlay waits for OK before requesting. The request
     * goes through the activity with RC_HANDLE_CAMERA_PERM, which onRequestPermissionsResult
     * checks.
     */
    private void requestCameraPermission() {
        Log.w("tagwise","Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{android.Manifest.permission.CAMERA};

        // shouldShowRequestPermissionRationale returns true after an earlier denial that did not
        // choose "don't ask again".
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(getActivity(), permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        // Captured so the Snackbar action requests through the same activity.
        final Activity thisActivity = getActivity();

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        // Anchored on mGraphicOverlay, which runScanner set to the scanner dialog's overlay before
        // calling this.
        Snackbar.make(mGraphicOverlay, "Requesting permission", Snackbar.LENGTH_INDEFINITE).setAction("OK", listener).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d("tagwise", "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults array, which an interrupted request produces, counts as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("tagwise", "Camera permission granted - initialize the camera source");
            createCameraSource();
            return;
        }

        Log.e("tagwise", "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Finishing the activity closes this screen as well.
                getActivity().finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Multitracker sample")
                .setMessage("Must have permission to continue")
                .setPositiveButton("OK", listener)
                .show();
    }

    /**
     * Shows the scanner dialog and sets up the barcode camera source, asking for the camera
     * permission first when it is missing.
     */
    private void runScanner(){
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.d_scanner,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        // mPreview and mGraphicOverlay are pointed at this dialog's views before
        // createCameraSource or requestCameraPermission uses them.
        mPreview = (CameraSourcePreview) layout.findViewById(R.id.preview);
        mGraphicOverlay = (GraphicOverlay) layout.findViewById(R.id.faceOverlay);
        int rc = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            // With the permission already held, the camera source starts on the preview before the
            // dialog is shown.
            createCameraSource();
        } else {
            requestCameraPermission();
        }

        // Cancel only dismisses the dialog; the preview is stopped in onPause and the camera
        // source is released in onDestroy.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                m_scanner.dismiss();
            }
        });

        // Kept in m_scanner so the cancel listener can dismiss it.
        m_scanner = builder.show();
    }

    /**
     * Opens an dialog for selecting image source.
     */
    private void imagePicker(){
        Log.d("imgPick", "exportDialog");
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.d_choose_image, null);
        ImageButton bCamera = (ImageButton) layout.findViewById(R.id.imageButtonCamera);
        ImageButton bImageGallery = (ImageButton) layout.findViewById(R.id.imageButtonGallery);
        Button butCancel = (Button) layout.findViewById(R.id.buttonCanc);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setMessage("Select Image Source");

        // Shown here and kept in m_ImagePicker, which each button clears after dismissing the
        // dialog.
        m_ImagePicker = builder.show();

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                m_ImagePicker = null;
            }
        });

        bCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The camera writes to the capture file through a content Uri; both the gallery
                // and camera paths report back under CAMERA_REQUEST.
                File dir = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                File file = new File(CAPTURE_PATH);
                // Creates the capture file's parent directory if needed. The camera app receives a
                // FileProvider content Uri for the file, and the flag gives it write permission on
                // that Uri.
                file.getParentFile().mkdirs();
                takePicture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.quavarel.companion.fileprovider", file));
                takePicture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The result comes back to this fragment's onActivityResult without data, which
                // then falls back to CAPTURE_PATH.
                startActivityForResult(takePicture, CAMERA_REQUEST);

                m_ImagePicker.dismiss();
                m_ImagePicker = null;
            }
        });

        bImageGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The gallery result carries the chosen image's Uri in its data and reuses
                // CAMERA_REQUEST.
                Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhoto, CAMERA_REQUEST);
                m_ImagePicker.dismiss();
                m_ImagePicker = null;
            }
        });


        butCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_ImagePicker.dismiss();
                m_ImagePicker = null;
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        // Removes any items already in the menu, including ones the activity added, so only this
        // fragment's menu shows.
        menu.clear();
        inflater.inflate(R.menu.menu_mng_tag,menu);
        if(isEdit){
            menu.findItem(R.id.tracker_remove).setEnabled(false);
            menu.findItem(R.id.tracker_edit).setIcon(R.mipmap.ic_edittrkon);
        }
        else{
            menu.findItem(R.id.tracker_remove).setEnabled(true);
            menu.findItem(R.id.tracker_edit).setIcon(R.drawable.ic_action_editmrkr);
        }
        if(isRemove){
            menu.findItem(R.id.tracker_edit).setEnabled(false);
            menu.findItem(R.id.tracker_remove).setIcon(R.mipmap.ic_remtrkon);
        }
        else{
            menu.findItem(R.id.tracker_edit).setEnabled(true);
            menu.findItem(R.id.tracker_remove).setIcon(R.drawable.ic_action_removermrkr);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int id = item.getItemId();

        switch(id){
            case R.id.tracker_add:
                newTag();
                break;
            case R.id.tracker_edit:
                if(isEdit){
                    // Leaving edit mode hides the label, after which tapping a row no longer opens
                    // editTag.
                    tvMode.setVisibility(View.GONE);
                    isEdit = false;
                    getActivity().invalidateOptionsMenu();
                } else{
                    tvMode.setText("Select Tracker for Editing");
                    tvMode.setVisibility(View.VISIBLE);
                    isEdit=true;
                    getActivity().invalidateOptionsMenu();
                }
                break;
            case R.id.tracker_remove:
                if(isRemove){
                    tvMode.setVisibility(View.GONE);
                    isRemove = false;
                    getActivity().invalidateOptionsMenu();
                } else{
                    tvMode.setText("Select Tracker for Removal");
                    tvMode.setVisibility(View.VISIBLE);
                    isRemove=true;
                    getActivity().invalidateOptionsMenu();
                }
                break;
            case R.id.tracker_map:
                Intent intent;
                intent = new Intent(getActivity(), TrackerMap.class);
                startActivity(intent);
                break;

        }
        // The result of the super call is returned for every item, including the ones handled
        // above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Backs the list adapter; initList appends rows to it.
     */
    List<AdminTrackerName> adminTrackerList = new ArrayList<>();
    /**
     * Filled once from BeaconUUID and kept for the fragment's life; uuidPo holds the matching
     * objects at the same indexes.
     */
    ArrayList<String> uuidList = new ArrayList<>();
    ArrayList<ParseObject> uuidPo = new ArrayList<>();
    /**
     * Backing lists of the lookup spinners, cleared and refilled by the populate methods; each
     * list object is reused across dialogs and refills.
     */
    ArrayList<String> makeList = new ArrayList<>();
    ArrayList<String> modelList = new ArrayList<>();
    ArrayList<String> devTypeList = new ArrayList<>();
    ArrayList<String> deptList = new ArrayList<>();

    ArrayList<String> makeInputList = new ArrayList<>();
    /**
     * Create dialog currently open for a new lookup value.
     */
    AlertDialog m_input = null;
    /**
     * Query index of the preselected lookup entry, or -1 when none matches; the spinner position
     * is this index plus 1.
     */
    int devPos = -1, deptPos = -1, makePos = -1, modelPos = -1;
    /**
     * Latest non-empty query result for each lookup class; the save code reads them at spinner
     * position minus 1.
     */
    List<ParseObject> poDevType, poDept, poMake, poModel;
    Timer timer = new Timer();

    /**
     * Builds a barcode detector whose MultiProcessor gets one tracker per detected barcode from
     * BarcodeTrackerFactory, wraps it in a MultiDetector, and starts a back-facing CameraSource on
     * mPreview. mPreview and mGraphicOverlay must already point at the scanner dialog's views,
     * which runScanner arranges.
     */
    private void createCameraSource() {
        Context context = getActivity().getApplicationContext();
        BarcodeDetector barcodeDetector =
                new BarcodeDetector.Builder(context).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay);
        // MultiProcessor calls the factory for each newly detected barcode, so each barcode gets
        // its own tracker and graphic.
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        MultiDetector multiDetector = new MultiDetector.Builder()
                .add(barcodeDetector)
                .build();


        // isOperational is false while the detector's native dependencies are not yet available on
        // the device; the camera source is still built and started below.
        if (!multiDetector.isOperational()) {
            Log.w("tagwise", "Detector dependencies are not yet available.");
            // Check for low storage.  If there is low storage, the native library will not be downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // registerReceiver with a null receiver returns the current sticky broadcast for the
            // filter, so a non-null result means the low storage state is in effect.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(getActivity(), "Low Storage", Toast.LENGTH_LONG).show();
                Log.w("tagwise", "Low Storage");
            }
        }


        // 1600 by 1024 and 15 fps are requested values; the camera source uses the closest
        // settings the camera supports.
        mCameraSource =
                 new CameraSource.Builder(getActivity().getApplicationContext(), multiDetector)
                        .setFacing(CameraSource.CAMERA_FACING_BACK)
                        .setRequestedPreviewSize(1600, 1024)
                        .setRequestedFps(15.0f)
                        .build();
        mPreview.start(mCameraSource);
    }

    /**
     * Creates a tracker with its own overlay graphic for each detected barcode.
     */
    class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
        /**
         * The overlay shared by the trackers and graphics this factory creates.
         */
        private GraphicOverlay mGraphicOverlay;

        BarcodeTrackerFactory(GraphicOverlay graphicOverlay) {
            mGraphicOverlay = graphicOverlay;
        }

        @Override
        public Tracker<Barcode> create(Barcode barcode) {
            // A new graphic is made for each barcode, so no two barcodes share a graphic.
            BarcodeGraphic graphic = new BarcodeGraphic(mGraphicOverlay);
            return new GraphicTracker<>(mGraphicOverlay, graphic);
        }
    }

    /**
     * Draws a detected barcode's bounding box and value inside the camera overlay.
     */
    class BarcodeGraphic extends TrackedGraphic<Barcode> {

        private final int[] COLOR_CHOICES = {Color.BLUE, Color.CYAN, Color.GREEN};
        private int mCurrentColorIndex = 0;
        private Paint mRectPaint;
        private Paint mTextPaint;
        /**
         * Written by updateItem from the detector's processing and read by draw. volatile makes
         * the latest value visible to the drawing thread.
         */
        private volatile Barcode mBarcode;

        BarcodeGraphic(GraphicOverlay overlay) {
            super(overlay);

            // mCurrentColorIndex starts at 0 in each new graphic, so this gives (0+1)%3 = 1, and
            // the graphic uses COLOR_CHOICES[1], which is Color.CYAN.
            mCurrentColorIndex = (mCurrentColorIndex + 1) % COLOR_CHOICES.length;
            final int selectedColor = COLOR_CHOICES[mCurrentColorIndex];

            mRectPaint = new Paint();
            mRectPaint.setColor(selectedColor);
            mRectPaint.setStyle(Paint.Style.STROKE);
            mRectPaint.setStrokeWidth(4.0f);

            mTextPaint = new Paint();
            mTextPaint.setColor(selectedColor);
            mTextPaint.setTextSize(36.0f);
        }

        @Override
        void updateItem(Barcode barcode) {
            // Stores the latest detection, then calls postInvalidate so draw runs with it.
            mBarcode = barcode;
            postInvalidate();
        }

        @Override
        public void draw(Canvas canvas) {
            // Read once into a local, so the rest of draw uses one barcode even if updateItem
            // replaces the field in the meantime.
            Barcode barcode = mBarcode;
            if (barcode == null) {
                return;
            }

            // Draws the bounding box around the barcode.
            RectF rect = new RectF(barcode.getBoundingBox());
            // Left and right go through translateX, and top and bottom through translateY, before
            // the rectangle is drawn.
            rect.left = translateX(rect.left);
            rect.top = translateY(rect.top);
            rect.right = translateX(rect.right);
            rect.bottom = translateY(rect.bottom);
            canvas.drawRect(rect, mRectPaint);

            // Draws a label at the bottom of the barcode indicate the barcode value that was detected.
            canvas.drawText(barcode.rawValue, rect.left, rect.bottom, mTextPaint);
        }
    }

    /**
     * Generic tracker which is used for tracking or reading a barcode (and can really be used for
     * any type of item).  This is used to receive newly detected items, add a graphical representation
     * to an overlay, update the graphics as the item changes, and remove the graphics when the item
     * goes away.
     */
    class GraphicTracker<T> extends Tracker<T> {
        /**
         * The overlay, and the one graphic this tracker adds to it and removes from it.
         */
        private GraphicOverlay mOverlay;
        private TrackedGraphic<T> mGraphic;

        GraphicTracker(GraphicOverlay overlay, TrackedGraphic<T> graphic) {
            mOverlay = overlay;
            mGraphic = graphic;
        }

        /**
         * Stores the id of a newly detected item on its graphic.
         */
        @Override
        public void onNewItem(int id, T item) {
            // Only the id is stored here; the graphic is added to the overlay in onUpdate.
            mGraphic.setId(id);
        }

        /**
         * When the tracker has a new position for the item, it will tell the associated graphic to
         * update its position.
         */
        @Override
        public void onUpdate(Detector.Detections<T> detectionResults, T item) {
            // The graphic is added on each update and then given the new item; onMissing and
            // onDone remove it.
            mOverlay.add(mGraphic);
            mGraphic.updateItem(item);
        }

        /**
         * When the tracker reports that the item has left the field of view, it will remove the
         * associated graphic from the overlay.
         */
        @Override
        public void onMissing(Detector.Detections<T> detectionResults) {
            mOverlay.remove(mGraphic);
        }

        /**
         * Called by the detector when the tracker has died.  Here, we remove the graphic from the
         * overlay.
         */
        @Override
        public void onDone() {
            mOverlay.remove(mGraphic);
        }
    }

    /**
     * Overlay graphic for an item that is tracked by a detector, updated as the item changes.
     */
    abstract class TrackedGraphic<T> extends GraphicOverlay.Graphic {
        /**
         * Set by GraphicTracker.onNewItem to the id the detector gives the item.
         */
        private int mId;

        TrackedGraphic(GraphicOverlay overlay) {
            super(overlay);
        }

        void setId(int id) {
            mId = id;
        }

        protected int getId() {
            return mId;
        }

        /**
         * Subclasses store the item and request a redraw, as BarcodeGraphic does.
         */
        abstract void updateItem(T item);
    }

}
