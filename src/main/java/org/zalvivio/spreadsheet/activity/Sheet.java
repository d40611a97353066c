/*
 * An Android activity that shows one spreadsheet in a grid view and manages the files behind it.
 * It saves a sheet as a header line, a version line and the body from Data, and it first moves any
 * older copy into a backups folder with a time stamp. It loads sheets and comma-separated files
 * and exports comma-separated files. It keeps list dialogues for opening, importing and restoring
 * files, and long-pressing a file offers delete, rename, copy, mail and restore. Copy, clear and
 * paste move cells between the selection and the shared Clipboard, rewriting and reparsing
 * formulas for their new place. Automatic saves on pause and destroy write only changed data.
 */
package org.zalvivio.spreadsheet.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.zalvivio.spreadsheet.R;
import org.zalvivio.spreadsheet.SpreadSheet;
import org.zalvivio.spreadsheet.SpreadSheetException;
import org.zalvivio.spreadsheet.data.Cell;
import org.zalvivio.spreadsheet.data.Clipboard;
import org.zalvivio.spreadsheet.data.Data;
import org.zalvivio.spreadsheet.parser.Parser;
import org.zalvivio.spreadsheet.parser.ParserException;
import org.zalvivio.spreadsheet.parser.Token;
import org.zalvivio.spreadsheet.settings.Settings;
import org.zalvivio.spreadsheet.view.Multiplier;
import org.zalvivio.spreadsheet.view.MyEditText;
import org.zalvivio.spreadsheet.view.NumPad;
import org.zalvivio.spreadsheet.view.SheetView;

/**
 * One activity acts as the click, cancel and editor-action listener for all its dialogues, so each
 * handler works out the source by comparing the view or dialogue with the fields that hold the
 * ones last created.
 */
public class Sheet extends AppCompatActivity implements View.OnClickListener, DialogInterface.OnCancelListener, TextView.OnEditorActionListener {

    /**
     * The first two lines of every saved sheet. loadFile rejects a file whose first line differs
     * from fileHeader or whose second line does not start with versionHeader. With fileVersion 2
     * the second line reads "fileVersion:2", and that number is handed to Data.loadLine for every
     * later line.
     */
    public static final String fileHeader     = "org.zalvivio.spreadsheet";
    public static final String versionHeader  = "fileVersion:";
    public static final int    fileVersion    = 2;

    /**
     * Intent extra keys and action values. onCreate and the load menu item put actionLoad under
     * actionKey, and onCreate adds the file name and folder under fileNameKey and folderKey, the
     * same keys onSaveInstanceState writes.
     */
    public static final String actionKey      = "org.zalvivio.spreadsheet.action";
    public static final String actionLoad     = "org.zalvivio.spreadsheet.load";
    public static final String actionLoadURI  = "org.zalvivio.spreadsheet.loaduri";
    public static final String actionLoadCSV  = "org.zalvivio.spreadsheet.loadcsv";
    public static final String fileNameKey    = "org.zalvivio.spreadsheet.filename";
    public static final String folderKey      = "org.zalvivio.spreadsheet.folder";
    public static final String uriKey         = "org.zalvivio.spreadsheet.uri";
    public static final String dataKey        = "org.zalvivio.spreadsheet.data";


    /**
     * Intent action both checked by isBarcodeScannerInstalled and started by scanBarcode; its
     * result comes back to onActivityResult under SpreadSheet.REQUEST_BARCODE.
     */
    public static final String barcodeScanner = "com.google.zxing.client.android.SCAN";
    /**
     * Subfolders of the public documents directory that the import dialogue scans for
     * comma-separated files, besides the documents directory itself; a subfolder that does not
     * exist is skipped.
     */
    private static final String[] csvSubFolderList = new String[] { "download", "Downloads" };

    /**
     * The rows of the file list currently being built. Each list dialogue and the restore dialogue
     * replace it with a new, sorted list before handing it to a FileArrayAdapter.
     */
    private ArrayList<FileInfo> files;

    /**
     * One row of a file list: the name as shown (sheet names without their extension, backups as a
     * stamp), the folder the file lies in, its modification time in milliseconds and its size in
     * bytes.
     */
    private class FileInfo {
        public String name;
        public String folder;
        public long   lastModified;
        public long   length;
        public FileInfo(String name, String folder, long lastModified, long length) {
            this.name = name;
            this.folder = folder;
            this.lastModified = lastModified;
            this.length = length;
        }
    }

    /**
     * Set in onCreate from the layout; almost every method reaches the sheet data, the selection
     * and redrawing through it.
     */
    private SheetView sheetView = null;
    private EditText  filenameEditText = null;
    private Button    errorOkButton    = null;
    private Button    fileOkButton     = null;
    private Button    renameOkButton   = null;
    private Button    copyOkButton     = null;
    
    /**
     * The latest instance of each dialogue, kept so click handlers elsewhere can dismiss it.
     * Cancelling filenameDialog or filerequesterDialog closes the whole activity in onCancel.
     */
    private Dialog    filenameDialog      = null;
    private Dialog    errorDialog         = null;
    private Dialog    filerequesterDialog = null;
    private Dialog    deleterenameDialog  = null;
    private Dialog    renameDialog        = null;
    private Dialog    copyDialog          = null;
    private Dialog    fileRestoreDialog   = null;

    /**
     * Shared by the rename and copy dialogues: whichever was opened last owns these fields, and
     * onEditorAction picks the matching OK button by checking whether the copy dialogue is
     * showing.
     */
    private EditText  newFileName         = null;
    private TextView  renameErrorMessage  = null;
    private TextView  copyErrorMessage    = null;


    /**
     * Ids for showDialog. onCreateDialog builds dialogues only for the file name, load, import,
     * options and error ids; the rename, copy and restore dialogues are built directly, and
     * DIALOG_RENAME and DIALOG_COPY also tell dismissKeyboard which field to use.
     */
    public static final int DIALOG_FILENAME     = 1;
    public static final int DIALOG_LOADFILE     = 2;
    public static final int DIALOG_ERRORMESSAGE = 3;
    public static final int DIALOG_DELETERENAME = 4;
    public static final int DIALOG_RENAME       = 5;
    public static final int DIALOG_COPY         = 6;
    public static final int DIALOG_IMPORT       = 7;
    public static final int DIALOG_RESTORE      = 8;
    private static final int DIALOG_SORT        = 9;


    /**
     * The option rows of the long-press dialogue; onClick compares the clicked view with each of
     * them.
     */
    private TextView  drDelete     = null;
    private TextView  drRename     = null;
    private TextView  drCopy       = null;
    private TextView  drMail       = null;
    private TextView  drRestore    = null;

    /**
     * With this false, both log methods print nothing.
     */
    private static final boolean debug = false;

    /**
     * Name, without extension, of the file row last long-pressed. Delete, rename, copy, mail and
     * restore act on it, restoreFilter matches backups against it, and the restore list rebuilds a
     * backup's file name from it.
     */
    private String fileToDeleteRename = null;

    /**
     * Fetched in onCreate and used to show or hide the soft keyboard for the file name, rename and
     * copy fields.
     */
    private InputMethodManager   keyboard = null;
    /**
     * The container of the file list dialogue, set when that dialogue is created. The "no files"
     * and "no access" messages are added here as extra text views.
     */
    private LinearLayout         fileDialogLayout = null;

    /** Whether the sheet is saved automatically when the activity goes away
     */
    private boolean shouldSaveFile = true;
    


    /** Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class must be set up before any view or window call below.
        super.onCreate(savedInstanceState);
        
        // The title stays blank until loadFile sets it from the loaded file's name.
        setTitle("");

        // The exit menu item clears this flag, so it is set again for each new activity instance.
        shouldSaveFile = true;

        keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // After the activity is recreated, the name and folder saved by onSaveInstanceState are
        // put back into the launching intent as a load action, so the intent again names the same
        // file.
        if (savedInstanceState != null) {
            // Check for a filename, if there is, then load the file
            String filename = savedInstanceState.getString(fileNameKey);
            String folder   = savedInstanceState.getString(folderKey);
            // A null or empty name means the sheet had no file yet; the intent is then left as
            // launched.
            if (filename != null && !"".equals(filename)) {
                getIntent().putExtra(actionKey, actionLoad);
                getIntent().putExtra(fileNameKey, filename);
                getIntent().putExtra(folderKey, folder);
            }
        }
        
        // The layout must be in place before findViewById can find the sheet view and its
        // controls.
        setContentView(R.layout.sheet);
        sheetView  = (SheetView)findViewById(R.id.sheetview);
        // Each control is handed to the sheet view only if the layout has it, so a layout without,
        // for example, a number pad still loads.
        if (sheetView != null) {
            MyEditText cellvalue  = (MyEditText)findViewById(R.id.cellvalue);
            if (cellvalue != null)
                sheetView.setEditText(cellvalue);
                
            ImageView right = (ImageView)findViewById(R.id.right);
            if (right != null)
                sheetView.setRightButton(right);
    
            ImageView left = (ImageView)findViewById(R.id.left);
            if (left != null)
                sheetView.setLeftButton(left);

            ImageView function = (ImageView)findViewById(R.id.function);
            if (function != null)
                sheetView.setFunctionButton(function);
            
            NumPad numPad = (NumPad)findViewById(R.id.numpad);
            if (numPad != null)
                sheetView.setNumPad(numPad);
        }
    
        // Determine dp for different screen architectures
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The toolbar becomes the action bar, so the options menu built in onCreateOptionsMenu
        // appears in it.
        Toolbar toolbar = (Toolbar) findViewById(R.id.sheetToolbar);
        setSupportActionBar(toolbar);
    }

    public SheetView getSheetView() {
        return sheetView;
    }

    /**
     * A hand-written adapter over a FileInfo list for the file dialogues. Each row shows name,
     * date, size and its own list position as text. A click loads the file (a sheet or a
     * comma-separated file, by type); on sheet lists a long-press opens the delete and rename
     * options.
     */
    private class FileArrayAdapter implements ListAdapter, View.OnLongClickListener, View.OnClickListener {

        /**
         * TYPE_SS rows are loaded with loadFile and offer long-press options; TYPE_CSV rows are
         * loaded with loadCSVFile and ignore long-presses.
         */
        public static final int   TYPE_SS   = 1;
        public static final int   TYPE_CSV  = 2;

        /**
         * onLongClick returns false, so the same touch also delivers a click. This flag lets
         * onClick skip that one click instead of loading the file under the options dialogue.
         */
        boolean longpress = false;
        private Context context;
        private List<FileInfo> filelist;
        
        int type;

        public FileArrayAdapter(Context context, List<FileInfo> filelist, int type) {
            this.context = context;
            this.filelist = filelist;
            this.longpress = false;
            this.type = type;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Observers are not kept: each refresh of a list builds a new list and a new adapter, so
         * there is nothing to report to them.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public int getCount() {
            return filelist.size();
        }

        /**
         * Rows are found through the position text stored in each row, not through this method.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return (filelist.size() == 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call and convertView is not reused.
            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.row, null);
            
            FileInfo fi = filelist.get(position);
            
            TextView tv = (TextView)rl.findViewById(R.id.filename);
            tv.setText(fi.name);
            
            TextView modifiedView = (TextView)rl.findViewById(R.id.modifiedDate);
            modifiedView.setText(displayDate(fi.lastModified));
            
            TextView sizeView = (TextView)rl.findViewById(R.id.size);
            sizeView.setText(displaySize(fi.length));
            
            TextView numberView = (TextView)rl.findViewById(R.id.number);
            // The position is stored as text so onClick can parse it back into an index; the third
            // row, for example, carries "2" and loads filelist.get(2).
            numberView.setText("" + position);
            
            rl.setOnLongClickListener(this);
            rl.setOnClickListener(this);
            
            return rl;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Always reports a filled list; an empty one is signalled by the extra text view the
         * dialogue code adds.
         */
        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean onLongClick(View v) {
            // The row's visible name, without extension, becomes the target of delete, rename,
            // copy, mail and restore.
            if (type == TYPE_SS) {
                sheetView.haptic();

                TextView tvFilename = (TextView)((RelativeLayout)v).findViewById(R.id.filename);

                fileToDeleteRename = tvFilename.getText().toString();

                showDialog(DIALOG_DELETERENAME);

                longpress = true;
            }
            // Returning false leaves the click to be delivered as well; the longpress flag then
            // swallows it.
            return false;
        }

        public void onClick(View v) {
            if (longpress) {
                longpress = false;
            } else {
                // The row's position text gives the index into this adapter's list, whatever order
                // the rows were sorted in.
                TextView tvNumber = (TextView)((RelativeLayout)v).findViewById(R.id.number);
                String filenumber = tvNumber.getText().toString();
                int number = Integer.parseInt(filenumber);
                FileInfo fi = filelist.get(number);
        
                if (type == TYPE_SS) {
                    // Sheet names are listed without their extension, so it is appended again
                    // before loading. A version from the backups folder is listed by its stamp
                    // and stored under the sheet's name, "_" and that stamp.
                    String name = fi.folder.endsWith(getString(R.string.backups)) ? fileToDeleteRename + "_" + fi.name.replace(" @ ", "-") : fi.name;
                    try {
                        loadFile(name + getString(R.string.fileExt), fi.folder, sheetView.getData());
                    } catch (SpreadSheetException e) {
                        throwError(e.getMessage());
                    } finally {
                        if (filerequesterDialog != null) {
                            filerequesterDialog.dismiss();
                            filerequesterDialog = null;
                        }
                        if (fileRestoreDialog != null) {
                            fileRestoreDialog.dismiss();
                            deleterenameDialog.dismiss();
                        }
                        // Redraws the grid from the newly loaded data.
                        sheetView.postInvalidate();
                    }
                } else if (type == TYPE_CSV) {
                    try {
                        // The name is passed with its extension and the context supplies the
                        // separator setting to the parser.
                        loadCSVFile(fi.name, fi.folder, sheetView.getData(), context);
                    } catch (SpreadSheetException e) {
                        throwError(e.getMessage());
                    } finally {
                        if (filerequesterDialog != null) {
                            filerequesterDialog.dismiss();
                            filerequesterDialog = null;
                        }
                        sheetView.postInvalidate();
                    }
                }
            }
        }

        private int min(int a, int b) {
            return (a >= b) ? b : a;
        }

        /**
         * Cuts the decimal part to the given number of digits by splitting the printed number at
         * ".", so it truncates rather than rounds: 1.953125 with 2 digits gives "1.95", and 1.5
         * gives "1.5".
         */
        private String trunc(double num, int digits) {
            String s = "" + num;
            StringTokenizer st = new StringTokenizer(s,".");
            
            String num1 = st.nextToken();
            if (st.hasMoreTokens()) {
                String num2 = st.nextToken();
                
                num1 = num1 + "." + num2.substring(0, min(digits, num2.length()));
            }
            return num1;
        }

        /**
         * Picks the unit in steps of 1024: 1023 gives "1023 b", 1536 gives "1.5 kb" (1536 / 1024 =
         * 1.5), and 3 * 1024 * 1024 gives "3.0 mb".
         */
        private CharSequence displaySize(long len) {
            if (len < 1024) {
                return len + " b";
            } else if (len < 1024 * 1024) {
                return trunc(len / 1024.0, 2)  + " kb";
            } else if (len < 1024 * 1024 * 1024) {
                return trunc(len / (1024.0 * 1024), 2) + " mb";
            } else {
                return trunc(len / (1024.0 * 1024 * 1024), 2) + " gb";
            }
        }

        /**
         * Uses the device's own date and time formats, joined by a space.
         */
        private CharSequence displayDate(long lastModified) {
            DateFormat date = android.text.format.DateFormat.getDateFormat(context);
            DateFormat time = android.text.format.DateFormat.getTimeFormat(context);
            Date d = new Date(lastModified);
            
            return date.format(d) + " " + time.format(d);
        }

    }


    /**
     * Called by showDialog only the first time an id is shown, until removeDialog drops it. Each
     * dialogue built here is also stored in its field so handlers can dismiss it, and
     * onPrepareDialog fills it before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View v;
        AlertDialog.Builder builder;

        switch (id) {

            case DIALOG_FILENAME:
                v = inflater.inflate(R.layout.filenamedialogue, null);

                builder = new AlertDialog.Builder(this);
                builder.setView(v);

                filenameDialog = builder.create();

                filenameEditText = (EditText)v.findViewById(R.id.filenameDialogue);
                filenameEditText.setFocusable(true);
                filenameEditText.setFocusableInTouchMode(true);
                filenameEditText.setOnEditorActionListener(this);
                // While the name field has focus the dialogue's window keeps the soft keyboard
                // visible.
                filenameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) 
                            filenameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
		});

                fileOkButton = (Button)v.findViewById(R.id.filedialogueOKButton);
                fileOkButton.setOnClickListener(this);

                dialog = filenameDialog;
                break;

            // Loading and importing share one layout; which files are listed, and which loader a
            // click uses, is decided in onPrepareDialog.
            case DIALOG_IMPORT:
            case DIALOG_LOADFILE:
                v = inflater.inflate(R.layout.filerequester, null);

                builder = new AlertDialog.Builder(this);
                builder.setView(v);

                fileDialogLayout = (LinearLayout)v.findViewById(R.id.fileDialogLayout);

                filerequesterDialog = builder.create();
                
                filerequesterDialog.setCancelable(true);

                dialog = filerequesterDialog;

                break;

            // The options offered for a long-pressed sheet; every row sends its click to this
            // activity's onClick.
            case DIALOG_DELETERENAME:
                v = inflater.inflate(R.layout.deleterename, null);

                builder = new AlertDialog.Builder(this);
                builder.setView(v);

                deleterenameDialog = builder.create();

                drDelete = (TextView)v.findViewById(R.id.drDelete);
                drDelete.setOnClickListener(this);

                drRename = (TextView)v.findViewById(R.id.drRename);
                drRename.setOnClickListener(this);

                drCopy = (TextView)v.findViewById(R.id.drCopy);
                drCopy.setOnClickListener(this);

                drMail = (TextView)v.findViewById(R.id.drMail);
                drMail.setOnClickListener(this);

                drRestore = (TextView)v.findViewById(R.id.drRestore);
                drRestore.setOnClickListener(this);

                dialog = deleterenameDialog;

                break;

            case DIALOG_ERRORMESSAGE:
                v = inflater.inflate(R.layout.errorreport, null);

                builder = new AlertDialog.Builder(this);
                builder.setView(v);

                errorDialog = builder.create();

                errorOkButton = (Button)v.findViewById(R.id.errordialogueOKButton);
                errorOkButton.setOnClickListener(this);

                dialog = errorDialog;

                break;
                
        }
        
        // Every dialogue built here reports cancels to onCancel, which decides whether the
        // activity closes.
        dialog.setOnCancelListener(this);

        return dialog;
    }

    /**
     * Cancelling the save-as dialogue or the file list closes the activity; any other dialogue is
     * only dismissed.
     */
    public void onCancel(DialogInterface dialog) {
        if (dialog.equals(filenameDialog) || dialog.equals(filerequesterDialog)) {
            finish();
        }

        dialog.dismiss();
    }

    public void onClick(View v) {
        if (v != null) {
            if (v.equals(fileOkButton)) {
                Editable ed = filenameEditText.getText();

                if (ed != null) {
                    // Surrounding spaces are dropped, so a name made only of spaces counts as
                    // blank.
                    String filename = ed.toString().trim();

                    dismissKeyboard(DIALOG_FILENAME);

                    // A blank name closes the sheet through throwError, which hands noFilenameEntered
                    // to the start screen.
                    if (!"".equals(filename)) {
                        String rootDir = getString(R.string.rootDir);
                        String appDir  = getString(R.string.appDir);
                        // The same app folder under the public documents directory that saveFile,
                        // rename, copy, delete and mail use.
                        String folder  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + rootDir + appDir;

                        sheetView.setFilename(filename, folder);
                        // Marking the data as changed makes the next saveFile write under the new
                        // name even if nothing was edited.
                        sheetView.getData().dataChanged = true;

                        if (filenameDialog != null) {
                            filenameDialog.dismiss();
                        }
                    } else {
                        throwError(getString(R.string.noFilenameEntered));
                    }
                }
            } else if (v.equals(errorOkButton)) {
                if (errorDialog != null) {
                    errorDialog.dismiss();
                }
            } else if (v.equals(drDelete)) {
                checkDelete();
            } else if (v.equals(drRename)) {
                openRenameDialog();
            } else if (v.equals(drCopy)) {
                openCopyDialog();
            } else if (v.equals(drMail)) {
                // Hands the sheet to a mail app and then closes this activity.
                mailFile(fileToDeleteRename);
                finish();
            } else if (v.equals(drRestore)) {
                openRestoreDialog();
            } else if (v.equals(renameOkButton)) {
                // On success the rename, options and list dialogues close and the list is shown
                // again, so onPrepareDialog rebuilds it with the new name. On failure the rename
                // dialogue stays open with the message renameFile set.
                if (renameFile(fileToDeleteRename, newFileName.getText().toString())) {
                    renameDialog.dismiss();
                    
                    deleterenameDialog.dismiss();
                    filerequesterDialog.dismiss();
                    
		    showDialog(DIALOG_LOADFILE);

                    dismissKeyboard(DIALOG_RENAME);
                }
            } else if (v.equals(copyOkButton)) {
                // Same flow as rename: the copy shows up in the rebuilt list, and a failure leaves
                // the copy dialogue open with its message.
                if (copyFile(fileToDeleteRename, newFileName.getText().toString())) {
                    copyDialog.dismiss();

                    deleterenameDialog.dismiss();
                    filerequesterDialog.dismiss();

		    showDialog(DIALOG_LOADFILE);

     	            dismissKeyboard(DIALOG_COPY);
                }
            } else {
                log("Unknown button");
            }
        }
    }

    private void mailFile(String fileToAttach) {
        log(fileToAttach);

        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, fileToAttach);
        
        String rootDir = getString(R.string.rootDir);
        String appDir  = getString(R.string.appDir);
        String folder  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + rootDir + appDir;
        String fileExt = getString(R.string.fileExt);
        String uri     = "file://" + folder + "/" + fileToAttach + fileExt; 

        log(uri);

        mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        mailIntent.setType("application/octet-stream");
        startActivity(mailIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the barcode request is handled; other request codes fall through without effect.
        switch (requestCode) {
        // The scanned text goes into the selected cell as a raw value with no token list.
        case SpreadSheet.REQUEST_BARCODE:
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");

                Data data = sheetView.getData();
                SheetView.Selection sel = sheetView.selection;
                data.setValue(this, sel.row, sel.col, contents, null);
                data.dataChanged = true;
            }
            break;
        }
    }

    /**
     * Lists the backups of the long-pressed sheet, found in the backups folder by restoreFilter.
     * Picking one loads it through FileArrayAdapter.onClick, which rebuilds the file name from the
     * shown stamp. If there are none, a message is shown instead and the options dialogue closes.
     */
    private void openRestoreDialog() {
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.filerestore, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        fileRestoreDialog = builder.create();

        ListView view = (ListView)v.findViewById(R.id.versionList);

        boolean haveFilesToLoad = false;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            String rootDir = getString(R.string.rootDir);
            String appDir  = getString(R.string.appDir);
            String backups = getString(R.string.backups);
	    String sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
            // Backups lie in the backups subfolder of the app folder, where saveFile moves each
            // older copy.
            File dir = new File(sdcard + rootDir + appDir + backups);

            if (!dir.exists()) {
                dir.mkdirs();
            }

	    String fileext     = getString(R.string.fileExt);
	    // The name with any trailing sheet extension removed; it is the prefix each backup name
	    // carries before "_".
	    String matchFile   = fileToDeleteRename.replaceAll(fileext + "$", "");

            files = new ArrayList<FileInfo>();
            File[] filelist = dir.listFiles(restoreFilter);

            if (filelist != null && filelist.length != 0) {
                haveFilesToLoad = true;

                for (File file : filelist) {
                    // A backup "budget_S1-S2" plus the extension turns, step by step, into
                    // "budget_S1-S2", then "S1-S2", then "S1 @ S2". With stamps from dateToString
                    // the "-" lies between date and time, so the list reads "date @ time".
                    String filename = file.getName();
        
                    filename = filename.replaceAll(fileext + "$", "");
                    filename = filename.replaceAll("^" + java.util.regex.Pattern.quote(matchFile) + "_", "");
                    filename = filename.replaceAll("-", " @ ");

                    // The folder is the backups directory, which is how the adapter tells a backup
                    // row from a plain sheet row.
                    files.add(new FileInfo(filename, dir.getAbsolutePath(), file.lastModified(), file.length()));
                }
            }

            files = sort(files);

            FileArrayAdapter fileList = new FileArrayAdapter(this, files, FileArrayAdapter.TYPE_SS);

            view.setAdapter(fileList);
        }

        if (!haveFilesToLoad) {
            TextView tv = new TextView(this);

            tv.setText(R.string.thereAreNoPreviousVersions);

            // The message goes into the file list dialogue's layout.
            fileDialogLayout.addView(tv);
            // the message stands in the file list, so the dialogue above it goes
            deleterenameDialog.dismiss();
        } else {
            fileRestoreDialog.show();
        }
    }

    /**
     * Accepts file names that start with the long-pressed sheet's name followed by "_". The name
     * is quoted so regex characters in it match literally: "a.b" matches "a.b_x" but not "axb_x".
     * With no sheet chosen, nothing is accepted.
     */
    private FilenameFilter restoreFilter = new FilenameFilter() {
        public boolean accept(File dir, String filename) {
            boolean matches;

            if (fileToDeleteRename != null) {
                String regex = java.util.regex.Pattern.quote(fileToDeleteRename) + "_.*";
                matches = filename.matches(regex);
            } else {
                matches = false;
            }

            return matches;
        }
    };

    /**
     * Copies a sheet within the app folder and returns true only after the whole file was written.
     * A blank target or the source's own name clears the message and returns false. An existing
     * target or a read or write error sets a message in the copy dialogue and returns false, which
     * keeps it open.
     */
    private boolean copyFile(String source, String dest) {
        boolean returnValue;

        if (dest == null || "".equals(dest) || dest.equals(source)) {
            copyErrorMessage.setText("");
            returnValue = false;
        } else {
            String rootDir = getString(R.string.rootDir);
            String appDir  = getString(R.string.appDir);
            String fileext     = getString(R.string.fileExt);

            File sourceFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + rootDir + appDir + "/" + source + fileext);
            File destFile   = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + rootDir + appDir + "/" + dest + fileext);

            if (!destFile.exists()) {
                try {
                    FileReader fr = new FileReader(sourceFile);
                    FileWriter fw = new FileWriter(destFile);

                    int buf;

                    // Copies one character at a time through the readers, so the copy is text read
                    // and written in the platform's default charset.
                    while ((buf = fr.read()) != -1) {
                        fw.write(buf);
                    }

                    fw.close();
                    fr.close();

                    returnValue = true;
                } catch(FileNotFoundException e) {
                    String notFound = getString(R.string.file_str_notFound);
                    // The resource text carries "%str" where the source name goes.
                    notFound = notFound.replace("%str", source);
                    copyErrorMessage.setText(notFound);
                    returnValue = false;
                } catch (IOException e) {
                    String anErrorOccurred = getString(R.string.anErrorOccurred) + e.getMessage();
                    copyErrorMessage.setText(anErrorOccurred);
                    returnValue = false;
                }
            } else {
                copyErrorMessage.setText(R.string.fileAlreadyExists);
                returnValue = false;
            }
        }

        return returnValue;
    }

    /**
     * Renames a sheet within the app folder. A blank name or the same name clears the message and
     * returns false. A name already taken sets the "already exists" message and returns false, so
     * the dialogue stays open.
     */
    private boolean renameFile(String oldName, String newName) {
        boolean returnValue;

        if (newName == null || "".equals(newName) || newName.equals(oldName)) {
            renameErrorMessage.setText("");
            returnValue = false;
        } else {
            String rootDir = getString(R.string.rootDir);
            String appDir  = getString(R.string.appDir);
            String fileext     = getString(R.string.fileExt);

            File oldfile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + rootDir + appDir + "/" + oldName + fileext);
            File newfile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + rootDir + appDir + "/" + newName + fileext);

            if (!newfile.exists()) {
                oldfile.renameTo(newfile);
                returnValue = true;
            } else {
                renameErrorMessage.setText(R.string.fileAlreadyExists);
                returnValue = false;
            }
        }

        return returnValue;
    }

    /**
     * Built fresh on each call rather than through showDialog. It starts with the current name
     * filled in, and its OK button is handled by this activity's onClick.
     */
    private void openRenameDialog() {
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.rename, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        // The resource text is HTML with "%str" standing for the old name, which is why it goes
        // through Html.fromHtml.
        String renameTo = getString(R.string.rename_str_to).replace("%str", fileToDeleteRename);

        TextView  tv = (TextView)v.findViewById(R.id.oldFilename);
        tv.setText(Html.fromHtml(renameTo));

        renameErrorMessage = (TextView)v.findViewById(R.id.renameErrorMessage);

        newFileName = (EditText)v.findViewById(R.id.newFilename);
        newFileName.setText(fileToDeleteRename);
        newFileName.setOnEditorActionListener(this);
        newFileName.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) 
                    renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        renameOkButton = (Button)v.findViewById(R.id.renameOK);
        renameOkButton.setOnClickListener(this);

        Button cancel = (Button)v.findViewById(R.id.renameCancel);
        // Cancel only closes this dialogue; no cancel listener is set on it, so onCancel is not
        // involved.
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                renameDialog.cancel();
            }
        });

        renameDialog = builder.create();

        renameDialog.show();
    }

    /**
     * Built fresh on each call like the rename dialogue, and it shares the newFileName field with
     * it; its OK button goes to onClick.
     */
    private void openCopyDialog() {
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.copy, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        TextView tv = (TextView)v.findViewById(R.id.enterNewFilename);
        tv.setText(R.string.enterNewFilename);

        copyErrorMessage = (TextView)v.findViewById(R.id.copyErrorMessage);

        newFileName = (EditText)v.findViewById(R.id.newFilename);
        newFileName.setText(fileToDeleteRename);
        newFileName.setOnEditorActionListener(this);
        newFileName.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) 
                    copyDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
		});

        copyOkButton = (Button)v.findViewById(R.id.copyOK);
        copyOkButton.setOnClickListener(this);

        Button cancel = (Button)v.findViewById(R.id.copyCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                copyDialog.cancel();
            }
        });

        copyDialog = builder.create();

        copyDialog.show();
    }

    /**
     * Empties the cells under the selection: one cell, every column of the selected row, every row
     * of the selected column, or the inclusive rectangle of a range. Selecting everything sets
     * each cell to null instead of deleting it. With nothing selected it returns false and leaves
     * the selection; otherwise it unselects and redraws.
     */
    private boolean clearSelectedCells() {
        boolean returnValue = true;

        SheetView.Selection sel = sheetView.selection;
        Data                data = sheetView.getData();

        if (sheetView.selection.type == SheetView.Selection.TYPE_CELL) {
            data.deleteCell(sel.row, sel.col);
        } else if (sheetView.selection.type == SheetView.Selection.TYPE_ROW) {
            for (int c = 0; c < data.getNumCols(); c++)
                data.deleteCell(sel.row, c);
        } else if (sheetView.selection.type == SheetView.Selection.TYPE_COL) {
            for (int r = 0; r < data.getNumRows(); r++)
                data.deleteCell(r, sel.col);
        } else if (sheetView.selection.type == SheetView.Selection.TYPE_RANGE) {
            for (int r = sel.rowstart; r <= sel.rowend; r++)
                for (int c = sel.colstart; c <= sel.colend; c++)
                    data.deleteCell(r, c);
        } else if (sheetView.selection.type == SheetView.Selection.TYPE_NOTHING) {
            return false;
        } else if (sheetView.selection.type == SheetView.Selection.TYPE_ALL) {
            for (int r = 0; r < data.getNumRows(); r++)
                for (int c = 0; c < data.getNumCols(); c++)
                    data.setCell(r, c, null);
        }

        sheetView.selection.unselect();
        sheetView.shouldUpdate = true;
        sheetView.postInvalidate();

        return returnValue;
    }

    /**
     * Writes the clipboard into the selection. For each pasted cell it copies the cell, shifts a
     * formula from its source position to the target, reparses it and flags the cells that refer
     * to the target for update. An empty clipboard cell clears the target. A shape that does not
     * fit shows an alert. Always returns true, so the menu item counts as handled.
     */
    private boolean pasteSelectedCells() {
        int error = -1;

        SheetView.Selection sel = sheetView.selection;
        Data data = sheetView.getData();
	    // The data is marked changed before any check, so even a refused paste leads to a save on
	    // the next pause.
	    data.dataChanged = true;

        switch (sheetView.selection.type) {
	// Covers nothing selected; only an alert follows.
	default:
	    error = R.string.nothingIsSelected;
	    log("Paste type NONE");
	    break;
		   
	// A single selected cell is the top-left corner for a block clipboard, or the target of a
	// single clipboard cell.
	case SheetView.Selection.TYPE_CELL:
	    if (Clipboard.getType() != Clipboard.TYPE_CELL) {
        	log("Paste type 2");
		// The block must fit within the sheet: a 3-row block at row 98 of a 100-row sheet gives 98
		// + 3 = 101 > 100 and is refused.
		if (sel.row + Clipboard.getNumRows() <= data.getNumRows() && sel.col + Clipboard.getNumCols() <= data.getNumCols()) {
		    for (int r = sel.row; r < sel.row + Clipboard.getNumRows(); r++) {
			for (int c = sel.col; c < sel.col + Clipboard.getNumCols(); c++) {
			    Cell cell = Clipboard.getCell(r - sel.row, c - sel.col);

			    if (cell != null) {
				data.setCell(r, c, new Cell(this, r, c, cell));

				String formula = data.getValue(this, r, c);

				if (formula.startsWith("=")) {
				    // The copied cell's source position is the clipboard origin plus the same
				    // offset, so updateFormula can shift references by target minus source. A
				    // block copied from row 1, col 1 and pasted at row 5, col 3 maps target row 6,
				    // col 4 back to source row 2, col 2.
				    int newRow = Clipboard.getRow() + (r - sel.row);
				    int newCol = Clipboard.getCol() + (c - sel.col);
				    formula = data.updateFormula(this,formula, newRow, newCol, r, c);
				    ArrayList<Token> tokenList = null;
				    // Only the first token list from the parser is kept; if the formula does not
				    // parse, the text is stored with a null token list.
				    try { tokenList = Parser.parse(this, formula)[0]; } catch (ParserException e) {}
				    data.setValue(this, r, c, formula, tokenList);
				}

				// Cells whose formulas refer to the changed cell are marked, so they are
				// recalculated from the pasted value.
				data.setNeedsUpdatingForCellsReferencing(this, r, c);
			    } else {
				data.deleteCell(r, c);
			    }
			}
		    }
		} else {
		    error = R.string.selectionToBigToPasteHere;
		}
		sheetView.selection.unselect();
		sheetView.shouldUpdate = true;
		sheetView.postInvalidate();
	    } else {
		log("Paste type 1");
		// A single clipboard cell goes into the selected cell, shifted from the clipboard's own
		// position.
		Cell cell = Clipboard.getCell(0,0);
		if (cell != null) {
		    data.setCell(sel.row, sel.col, new Cell(this, sel.row, sel.col, cell));
		    String formula = data.getValue(this, sel.row, sel.col);
		    if (formula.startsWith("=")) {
			formula = data.updateFormula(this,formula, Clipboard.getRow(), Clipboard.getCol(), sel.row, sel.col);
			ArrayList<Token> tokenList = null;
			try { tokenList = Parser.parse(this, formula)[0]; } catch (ParserException e) {}
			data.setValue(this, sel.row, sel.col, formula, tokenList);
		    }
		    data.setNeedsUpdatingForCellsReferencing(this, sel.row, sel.col);		    
		} else {
		    data.deleteCell(sel.row, sel.col);
		}
		// The selection moves on instead of being cleared, so pasting again fills the next cell.
		sheetView.selection.selectNext();
		sheetView.shouldUpdate = true;
		sheetView.postInvalidate();
	    } break;
	// Row, column and range selections are all handled through their rowstart to rowend and
	// colstart to colend bounds.
	case SheetView.Selection.TYPE_ROW:
	case SheetView.Selection.TYPE_COL:
	case SheetView.Selection.TYPE_RANGE:
	    if (Clipboard.getType() != Clipboard.TYPE_CELL) {
        	log("Paste type 6");
		// A block must match the selection exactly: a 2-row by 3-column clipboard needs, for
		// example, rows 4 to 5 and columns 0 to 2 selected.
		if (Clipboard.getNumRows() == ((sel.rowend - sel.rowstart) + 1) && Clipboard.getNumCols() == ((sel.colend - sel.colstart) + 1)) {
		    for (int r = sel.rowstart; r <= sel.rowend; r++) {
			for (int c = sel.colstart; c <= sel.colend; c++) { 
			    Cell cell = Clipboard.getCell(r - sel.rowstart, c - sel.colstart);
			    if (cell != null) {
				data.setCell(r, c, new Cell(this, r, c, cell));

				String formula = data.getValue(this, r, c);
				if (formula.startsWith("=")) {
				    int newRow = Clipboard.getRow() + (r - sel.rowstart);
				    int newCol = Clipboard.getCol() + (c - sel.colstart);
				    formula = data.updateFormula(this,formula, newRow, newCol, r, c);
				    ArrayList<Token> tokenList = null;
				    try { tokenList = Parser.parse(this, formula)[0]; } catch (ParserException e) {}
				    data.setValue(this, r, c, formula, tokenList);
				}
				data.setNeedsUpdatingForCellsReferencing(this, r, c);
			    } else {
				data.deleteCell(r, c);
			    }
			}			
		    }
		} else {
		    error = R.string.selectedRangeNotTheCorrectSize;
		}
		sheetView.shouldUpdate = true;
		sheetView.postInvalidate();
	    } else {
		// One clipboard cell fills every cell of the selection. Each copy is shifted from the same
		// source position to its own target, so a relative reference moves by that target's
		// offset.
		log("Paste type 5");
		Cell cell = Clipboard.getCell(0,0);		
		for (int r = sel.rowstart; r <= sel.rowend; r++) {
		    for (int c = sel.colstart; c <= sel.colend; c++) { 
			if (cell != null) {
			    data.setCell(r, c, new Cell(this, r, c, cell));
			    String formula = data.getValue(this, r, c);
			    if (formula.startsWith("=")) {
				formula = data.updateFormula(this,formula, Clipboard.getRow(), Clipboard.getCol(), r, c);
				ArrayList<Token> tokenList = null;
				try { tokenList = Parser.parse(this, formula)[0]; } catch (ParserException e) {}
				data.setValue(this, r, c, formula, tokenList);
			    }
			    data.setNeedsUpdatingForCellsReferencing(this, r, c);
			} else {
			    data.deleteCell(r, c);
			}
		    }
		}
		sheetView.shouldUpdate = true;
		sheetView.postInvalidate();
	    } break;
	// Selecting everything needs a clipboard block the size of the whole sheet, or a single cell
	// to repeat in every cell.
	case SheetView.Selection.TYPE_ALL:
	    if (Clipboard.getType() != Clipboard.TYPE_CELL) {
        	log("Paste type 4");
		if (Clipboard.getNumRows() == data.getNumRows() && Clipboard.getNumCols() == data.getNumCols()) {
		    for (int r = 0; r < data.getNumRows(); r++) {
			for (int c = 0; c < data.getNumCols(); c++) { 
			    Cell cell = Clipboard.getCell(r,c);
			    if (cell != null) {
				data.setCell(r, c, new Cell(this, r, c, cell));
				String formula = data.getValue(this, r, c);
				if (formula.startsWith("=")) {
				    int newRow = Clipboard.getRow() + (r - sel.row);
				    int newCol = Clipboard.getCol() + (c - sel.col);
				    formula = data.updateFormula(this,formula, newRow, newCol, r, c);
				    ArrayList<Token> tokenList = null;
				    try { tokenList = Parser.parse(this, formula)[0]; } catch (ParserException e) {}
				    data.setValue(this, r, c, formula, tokenList);
				}
				data.setNeedsUpdatingForCellsReferencing(this, r, c);
			    } else {
				data.setCell(r, c, null);
			    }
			}			
		    }
		    sheetView.selection.unselect();
		    sheetView.shouldUpdate = true;
		    sheetView.postInvalidate();
		} else {
		    error = R.string.selectedRangeNotTheCorrectSize;
		}
	    } else {
		// A single cell is repeated over the whole sheet; an empty clipboard cell sets every cell
		// to null.
		log("Paste type 3");
		Cell cell = Clipboard.getCell(0,0);		

		for (int r = 0; r < data.getNumRows(); r++)
		    for (int c = 0; c < data.getNumCols(); c++)
		    {
			if (cell != null) {
			    data.setCell(r, c, new Cell(this, r, c, cell));

			    String formula = data.getValue(this, r, c);

			    if (formula.startsWith("=")) {
				formula = data.updateFormula(this,formula, Clipboard.getRow(), Clipboard.getCol(), r, c);
				ArrayList<Token> tokenList = null;
				try { tokenList = Parser.parse(this, formula)[0]; } catch (ParserException e) {}
				data.setValue(this, r, c, formula, tokenList);
			    }
			    
			    data.setNeedsUpdatingForCellsReferencing(this, r, c);
			    
			} else {
			    data.setCell(r, c, null);
			}
		    }
		sheetView.selection.unselect();
		sheetView.shouldUpdate = true;
		sheetView.postInvalidate();
	    } break;
	}

	// Refusals set an error string id, shown once as an alert after the switch.
	if (error != -1) {
	    displayAlert(error);
	}

        return true;
    }

    /**
     * Copies the selection into the shared Clipboard. valuesOnly is passed through so it can store
     * values instead of formulas. Selecting everything copies from 0,0 to the last row and column
     * inclusive. With nothing selected it returns false and leaves the selection; otherwise it
     * unselects and redraws.
     */
    private boolean copySelectedCells(boolean valuesOnly) {
        boolean returnValue = false;
        
        if (sheetView.selection.type == SheetView.Selection.TYPE_CELL) {
            Clipboard.copy(this, sheetView.selection.row, sheetView.selection.col, sheetView.getData(), valuesOnly);
	    } else if (sheetView.selection.type == SheetView.Selection.TYPE_ROW) {
            Clipboard.copyRow(this, sheetView.selection.row, sheetView.getData(), valuesOnly);
	    } else if (sheetView.selection.type == SheetView.Selection.TYPE_COL) {
            Clipboard.copyColumn(this, sheetView.selection.col, sheetView.getData(), valuesOnly);
	    } else if (sheetView.selection.type == SheetView.Selection.TYPE_RANGE) {
            Clipboard.copy(this, sheetView.selection.rowstart, sheetView.selection.colstart, sheetView.selection.rowend, sheetView.selection.colend, sheetView.getData(), valuesOnly);
	    } else if (sheetView.selection.type == SheetView.Selection.TYPE_NOTHING) {
            return returnValue;
	    } else if (sheetView.selection.type == SheetView.Selection.TYPE_ALL) {
            Clipboard.copy(this, 0,0, sheetView.getData().getNumRows()-1, sheetView.getData().getNumCols()-1, sheetView.getData(), valuesOnly);
        }

        returnValue = true;

        sheetView.selection.unselect();
        sheetView.postInvalidate();

        return returnValue;
    }

    // Menus Stuff
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Paste starts enabled only when the clipboard holds something; onPrepareOptionsMenu
        // narrows this before each display.
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.context, menu);

        MenuItem menuitem = menu.findItem(R.id.paste);
        menuitem.setEnabled(Clipboard.getType() != Clipboard.TYPE_NONE);

        return true;
    }

    /**
     * Menu commands: freeze panes, zoom, clipboard actions, recalculation, save, save as, load,
     * barcode scan and settings. Items not handled here go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;

        switch (item.getItemId()) {
        case R.id.row:
            sheetView.getData().freezeFirstRow = true;
            sheetView.postInvalidate();
            break;

        case R.id.saveAsCSV:
            saveCSV(sheetView.getData());
            break;

        // Zoom sets one shared multiplier read when the grid is drawn, so each zoom item only
        // needs a redraw.
        case R.id.zoom25:
            Multiplier.setMultiplier(0.25f);
            sheetView.postInvalidate();
            break;
        
        case R.id.zoom50:
            Multiplier.setMultiplier(0.5f);
            sheetView.postInvalidate();
            break;
        
        case R.id.zoom75:
            Multiplier.setMultiplier(0.75f);
            sheetView.postInvalidate();
            break;
        
        case R.id.zoom100:
            Multiplier.setMultiplier(1f);
            sheetView.postInvalidate();
            break;
        
        case R.id.zoom125:
            Multiplier.setMultiplier(1.25f);
            sheetView.postInvalidate();
            break;
        
        case R.id.zoom150:
            Multiplier.setMultiplier(1.5f);
            sheetView.postInvalidate();
            break;
        
        case R.id.zoom200:
            Multiplier.setMultiplier(2f);
            sheetView.postInvalidate();
            break;
        
        case R.id.column:
            sheetView.getData().freezeFirstColumn = true;
            sheetView.postInvalidate();
            break;

        case R.id.both:
            sheetView.getData().freezeFirstRow = true;
            sheetView.getData().freezeFirstColumn = true;
            sheetView.postInvalidate();
            break;

        case R.id.neither:
            sheetView.getData().freezeFirstRow = false;
            sheetView.getData().freezeFirstColumn = false;
            sheetView.postInvalidate();
            break;

        case R.id.paste:
            returnValue = pasteSelectedCells();
            break;

        case R.id.copyvalues:
            returnValue = copySelectedCells(true);
            break;

        case R.id.copy:
            returnValue = copySelectedCells(false);
            break;

        case R.id.clearcells:
            returnValue = clearSelectedCells();
            break;

        // The result of marking every cell for recalculation becomes the menu result.
        case R.id.recalculate:
            returnValue = sheetView.getData().markAllForRecalculate();
            break;

        case R.id.exit:
            // Clearing the flag makes the automatic saves in onPause and onDestroy skip writing;
            // only a forced save still writes.
            shouldSaveFile = false;
            finish();
            break;

        case R.id.save:
            // Forced and reported, so it writes even without changes and confirms with an alert.
            saveFile(sheetView.getData(), true, true);
            break;

        case R.id.saveas:
            showDialog(DIALOG_FILENAME);
            break;

        case R.id.load:
            // Saves the current sheet if changed, starts a new Sheet with the load action and
            // closes this one.
            saveFile(sheetView.getData());

            Intent nextSheet = new Intent(this, Sheet.class);
            nextSheet.putExtra(actionKey, actionLoad);
            startActivityForResult(nextSheet, SpreadSheet.REQUEST_LOAD);

            finish();
            break;

        case R.id.barcode:
            scanBarcode();
            break;

        case R.id.settings:
            // The flag is cleared before the settings screen opens from a sheet.
            Settings.enableDecimalCommaSetting = false;
	        startActivity(new Intent(this, Settings.class));
            break;

        default:
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    };
    
    // Lifecycle stuff

    @Override
    protected void onPause() {
        // Cached dialogues are dropped so the next showDialog builds them with fresh views. Then
        // the sheet is saved if it changed and automatic saving is allowed.
        super.onPause();

        removeDialog(DIALOG_FILENAME);
        removeDialog(DIALOG_LOADFILE);
        removeDialog(DIALOG_ERRORMESSAGE);
        removeDialog(DIALOG_IMPORT);
        removeDialog(DIALOG_RESTORE);
        
        Data data = sheetView.getData();
        
        // Save any changes
        saveFile(data);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A second save chance. Because saveFile clears dataChanged after a write, this only
        // writes if something changed since the last save.
        super.onDestroy();
        
        if (sheetView != null) {
            Data data = sheetView.getData();
            
            if (data != null) {
                // Save any changes
                saveFile(data);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Kept for onCreate, which turns the name and folder back into a load request in the
        // intent.
        outState.putString(fileNameKey, sheetView.getData().getFilename());
        outState.putString(folderKey, sheetView.getData().getFolder());
    }
        
    /**
     * Restoration is done in onCreate through the intent extras, so nothing is read here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        
    }

    /**
     * Called before every show of a dialogue built by onCreateDialog. It fills in the name field,
     * builds the file lists, marks the error character or sets the long-pressed name.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_FILENAME:
                // The scratchpad name is preselected so typing replaces it.
                filenameEditText.setText(R.string.scratchpad);
                filenameEditText.selectAll();
                break;

            case DIALOG_LOADFILE:
            {
                String state = Environment.getExternalStorageState();
                boolean haveFilesToLoad = false;

                // Without storage permission only a message is added and no list is built.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    TextView tv = new TextView(this);
                    tv.setText(R.string.doNotHaveAccessToFiles);
                    fileDialogLayout.addView(tv);
                    break;
                }

                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    String rootDir = getString(R.string.rootDir);
                    String appDir  = getString(R.string.appDir);
                    String fileext = getString(R.string.fileExt);

                    String sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
                    File dir = new File(sdcard + rootDir + appDir);

                    if (!dir.exists()) {
                        // The app folder is created on first use, so an empty listing shows the
                        // "no files" message instead of failing.
                        dir.mkdirs();
                    }

                    files = new ArrayList<FileInfo>();
                    File[] filelist = dir.listFiles(ssFilenameFilter);

                    if (filelist != null && filelist.length != 0) {
                        haveFilesToLoad = true;

                        for (File file : filelist) {
                            String filename = file.getName();

                            // The extension is stripped for display; the adapter adds it back
                            // before loading.
                            filename = filename.replaceAll(fileext + "$", "");

                            files.add(new FileInfo(filename, dir.getAbsolutePath(), file.lastModified(), file.length()));
                        }
                    }

                    files = sort(files);

                    FileArrayAdapter fileList = new FileArrayAdapter(this, files, FileArrayAdapter.TYPE_SS);

                    ListView lv = (ListView)dialog.findViewById(R.id.fileList);
                    lv.setAdapter(fileList);

                    if (!haveFilesToLoad) {
                        TextView tv = new TextView(this);

                        tv.setText(R.string.thereAreNoFilesToLoad);

                        fileDialogLayout.addView(tv);
                    }
                }
            } break;

            // Import lists comma-separated files from the documents directory and from each
            // subfolder in csvSubFolderList, merged into one sorted list.
            case DIALOG_IMPORT:
            {
                TextView tv;
                String state = Environment.getExternalStorageState();
                boolean haveFilesToLoad = false;

                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    String fileext = getString(R.string.fileExt);

                    String sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
                    File dir = new File(sdcard);
        
                    files = new ArrayList<FileInfo>();
                    File[] filelist = dir.listFiles(csvFilenameFilter);
        
                    if (filelist != null && filelist.length != 0) {
                        haveFilesToLoad = true;

                        for (File file : filelist) {
                            String filename = file.getName();
                            
                            // Only a trailing sheet extension is removed, so a name ending in the
                            // comma-separated extension is kept whole, and the adapter passes that
                            // full name to loadCSVFile.
                            filename = filename.replaceAll(fileext + "$", "");
                            
                            files.add(new FileInfo(filename, dir.getAbsolutePath(), file.lastModified(), file.length()));
                        }
                    }
                    
                    for (String subfolder: csvSubFolderList) {
                        log("Checking directory " + sdcard + "/" + subfolder);
                        
                        dir = new File(sdcard + "/" + subfolder);

                        if (dir.exists()) {
                            filelist = dir.listFiles(csvFilenameFilter);

                            if (filelist != null && filelist.length != 0) {
                                haveFilesToLoad = true;

                                for (File file : filelist) {
                                    String filename = file.getName();
                                    
                                    filename = filename.replaceAll(fileext + "$", "");
                                    files.add(new FileInfo(filename, dir.getAbsolutePath(), file.lastModified(), file.length()));
                                }
                            }
                        }
                    }

                    files = sort(files);

                    FileArrayAdapter fileList = new FileArrayAdapter(this, files, FileArrayAdapter.TYPE_CSV);

                    ListView lv = (ListView)dialog.findViewById(R.id.fileList);
                    lv.setAdapter(fileList);

                    if (!haveFilesToLoad) {
                        tv = new TextView(this);
                        tv.setText(R.string.thereAreNoFilesToLoad);
                        fileDialogLayout.addView(tv);
                    }
                }
            } break;

            // Shows the selected cell's formula with the character at the parser's error position
            // in bold red, plus the error message.
            case DIALOG_ERRORMESSAGE:
            {
                // Highlight the character at the error position using html
                TextView errorFormula = (TextView)dialog.findViewById(R.id.errorFormula);

                String formula = "";

                // The three spaces leave a character to mark when the error lies just past the
                // end: for "=1+" (length 3) with error position 3, the marked character is the
                // first added space.
                if (sheetView.selection.type == SheetView.Selection.TYPE_CELL)
                    formula = sheetView.getData().getValue(this, sheetView.selection.row, sheetView.selection.col) + "   ";

                log("Formula is [" + formula + "]");
		log("errorposition is " + sheetView.selection.errorposition);
                if (sheetView.selection.errorposition != -1) {
		    formula = formula.substring(0, sheetView.selection.errorposition) + "<b><font color='red'>" +
			                formula.substring(sheetView.selection.errorposition, sheetView.selection.errorposition+1) +
                                "</font></b>" +
			                formula.substring(sheetView.selection.errorposition + 1);
                }
		// The formula text itself is also read as HTML here, together with the added tags.
		errorFormula.setText(Html.fromHtml(formula));

                TextView errorMessage = (TextView)dialog.findViewById(R.id.errorMessage);
                errorMessage.setText(sheetView.selection.errormessage);
            } break;

            case DIALOG_DELETERENAME:
            {
                TextView drFileName = (TextView)dialog.findViewById(R.id.drFileName);

                // The options dialogue shows which file the options act on.
                drFileName.setText(fileToDeleteRename);
            } break;

            case DIALOG_RESTORE:
                break;
        }
    }

    // Files stuff

    public void saveFile(Data data) {
        // Automatic save: no confirmation, and it writes only if the data changed and automatic
        // saving is allowed.
        saveFile(data, false);
    }
    
    public void saveFile(Data data, boolean report) {
        saveFile(data, report, false);
    }

    /**
     * Writes when the data changed or the save is forced, and when automatic saving is allowed or
     * the save is forced. After the exit item clears shouldSaveFile, only a forced save still
     * writes. The file goes into the app folder, under data's file name, which already carries the
     * extension.
     */
    public void saveFile(Data data, boolean report, boolean forceSave) {
    	if ((data.dataChanged || forceSave) && (shouldSaveFile || forceSave)) {
            String filename = data.getFilename();

            if (filename != null && !"".equals(filename)) {
                String state = Environment.getExternalStorageState();

                // Writing needs storage mounted read-write; in any other state the method does
                // nothing and the data stays marked changed.
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    String rootDir = getString(R.string.rootDir);
                    String appDir  = getString(R.string.appDir);

                    try {
                        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + rootDir + appDir);
                        dir.mkdirs();

                        File file = new File(dir.getAbsolutePath() + "/" + filename);

                        if (file.exists()) {
                            // An existing copy is moved into the backups folder, named with "_"
                            // and a stamp from data.loadTime inserted before the extension. For
                            // example, "budget" plus the extension becomes "budget_" plus stamp
                            // plus the extension. The restore list finds these names with
                            // restoreFilter.
                            String newFileName = filename.replaceAll(getString(R.string.fileExt) + "$", "_" + dateToString(data.loadTime) + getString(R.string.fileExt));
                            File backupFolder  = new File(dir.getAbsolutePath() + getString(R.string.backups)); 
			    
			    backupFolder.mkdirs();
			    
                            File renamedFile   = new File(dir.getAbsolutePath() + getString(R.string.backups) + "/" + newFileName);
                            file.renameTo(renamedFile);

                            file = new File(dir.getAbsolutePath() + "/" + filename);
                        }

                        // PrintWriter creates the file, or empties one that still exists.
                        PrintWriter pw = new PrintWriter(file);

                        // Write file header and version number
                        pw.println(fileHeader);
                        // Gives a line such as "fileVersion:2", which loadFile parses back.
                        pw.println(versionHeader + fileVersion);

                        data.saveData(pw, this);

                        pw.flush();
                        pw.close();
                        // once saved, the sheet is loaded again from where it was saved
                        data.setFilename(filename, dir.getAbsolutePath());
                        // Both fields are reset once the file is written. The next backup is then
                        // stamped with this moment, and the next pause only writes again after a
                        // new change; a failed save is tried again.
                        data.loadTime = new Date();
                        data.dataChanged = false;
                        
                        // Each written save shows a short toast; report adds an alert with the
                        // name minus its extension.
                        Toast.makeText(this, R.string.fileSaved, Toast.LENGTH_SHORT).show();

                        if (report) {
                            String hurrah = getString(R.string.file_str_savedSucessfully);
                            String fileExt = getString(R.string.fileExt);
                            
                            displayAlert(hurrah.replace("%str", filename.replaceAll(fileExt + "$", "")));
                        }
                    } catch (Exception e) {
                        // Any failure, including one from Data.saveData, becomes an alert with the
                        // exception's message.
                        String failed = getString(R.string.fileSaveFailed);
                        displayAlert(failed + e.getMessage());
                        log("File save failed:" + e.getMessage());
                    }
                }
            } else {
                log("No filename - cannot save file!");
            }
        }
    }
    
    /**
     * Exports the sheet as comma-separated text into the public documents directory itself, not
     * the app folder. "budget" plus the sheet extension becomes "budget" plus the comma-separated
     * extension, and a name without the sheet extension just gets that extension appended. The
     * full path is shown when done.
     */
    public void saveCSV(Data data) {
        String filename = data.getFilename();

        if (filename != null && !"".equals(filename)) {
            String state = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                String  ssfileext  = getString(R.string.fileExt);
                String  csvfileext = getString(R.string.fileExtCSV);

                if (!filename.endsWith(ssfileext)) {
                    filename += csvfileext;
                } else {
                    filename = filename.replaceAll(ssfileext + "$", csvfileext);
                }

                try {
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());

                    PrintWriter pw = new PrintWriter(dir.getAbsolutePath() + "/" + filename);

                    data.saveCSV(this, pw);

                    pw.flush();
                    pw.close();
                    
                    String hurrah = getString(R.string.csvFile_str_savedSucessfully);
                    displayAlert(hurrah.replace("%str", dir.getAbsolutePath() + "/" + filename));
                } catch (Exception e) {
                    String failed = getString(R.string.fileSaveFailed);
                    displayAlert(failed + e.getMessage());
                    log("File save failed:" + e.getMessage());
                }
            }
        } else {
            log("No filename - cannot save file!");
        }
    }

    /**
     * An empty folder makes the other loadFile fall back to the app folder.
     */
    public Data loadFile(String filename, Data data) throws SpreadSheetException {
        return loadFile(filename, "", data);
    }

    /**
     * Opens a sheet file by name and folder into the given Data and returns it. A null or empty
     * name returns null and leaves data untouched. The name and folder are set on data before
     * reading, so later saves target this file. A missing file or unmounted storage raises a
     * SpreadSheetException with the path or the storage state.
     */
    public Data loadFile(String filename, String folder, Data data) throws SpreadSheetException {
        Data loaded;
        
        if (filename != null && !"".equals(filename)) {
            String rootDir = getString(R.string.rootDir);
            String appDir  = getString(R.string.appDir);

            // A missing folder means the app folder under the public documents directory.
            if (folder == null || "".equals(folder)) {
                folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + rootDir + appDir;
            }

            data.setFilename(filename, folder);

            String state = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ||
                Environment.MEDIA_CHECKING.equals(state)) {
                try {
                    loaded = loadFile(new FileReader(folder + "/" + filename), data);

                    // The title is the file name with its last three characters dropped.
                    setTitle(filename.substring(0, filename.length()-3));
                } catch (FileNotFoundException e) {
                    throw new SpreadSheetException(this, R.string.file_str_notFound, folder + "/" + filename);
                }
            } else {
                throw new SpreadSheetException(this, R.string.externalMediaNotMounted, state);
            }
        } else {
            loaded = null;
        }

        return loaded;
    }
    
    /**
     * Imports a comma-separated file and names the result as a sheet: "prices" plus the
     * comma-separated extension becomes "prices_CSV" plus the sheet extension. The folder is
     * recorded as the file's own folder, while saveFile writes into the app folder regardless.
     */
    public Data loadCSVFile(String filename, String folder, Data data, Context context) throws SpreadSheetException {
        log("Loading CSV file " + filename + " from directory " + folder);

        Data loaded;

        if (filename != null && !"".equals(filename)) {
        	String sheetName;
        	sheetName = filename.replaceAll(getString(R.string.fileExtCSV) + "$", "") + "_CSV" + getString(R.string.fileExt);
            log("Setting sheetname to be [" + sheetName + "]");

            data.setFilename(sheetName, folder);

            String state = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ||
                Environment.MEDIA_CHECKING.equals(state)) {
                try {
                    loaded = loadCSVFile(new FileReader(folder + "/" + filename), data, context);
                } catch (FileNotFoundException e) {
                    throw new SpreadSheetException(e.getMessage(), e);
                }
                // The import is marked changed, so the next pause saves it as a sheet under the
                // new name.
                loaded.dataChanged = true;
            } else {
                throw new SpreadSheetException(this, R.string.externalMediaNotMounted, state);
            }
        } else {
            loaded = null;
        }
        
        return loaded;
    }
    
    public Data loadFile(InputStream is, Data data) throws SpreadSheetException {
        return loadFile(new InputStreamReader(is), data);
    }
    
    /**
     * Reads a saved sheet line by line. Line one must equal fileHeader and line two must start
     * with versionHeader; the number after ":" becomes the version passed to Data.loadLine for
     * every later line. If that number is missing, a toast appears and the version stays 0. An
     * empty input reads no lines and raises nothing. The reader is closed when done.
     */
    public Data loadFile(Reader reader, Data data) throws SpreadSheetException {
        try (BufferedReader br = new BufferedReader(reader, 1024)) {

            String line;
            int linecount = 0;
            int version = 0;
            
            while ((line = br.readLine()) != null) {
            	linecount++;
                
                if (linecount == 1) {
                    if (!line.equals(fileHeader)) {
                        throw new SpreadSheetException(this, R.string.corruptFile);
                    }
                } else if (linecount == 2) {
                    if (!line.startsWith(versionHeader)) {
                        throw new SpreadSheetException(this, R.string.corruptFile);
                    }
                    
                    try {
                        StringTokenizer st = new StringTokenizer(line, ":");
                        st.nextToken();
                        version = Integer.parseInt(st.nextToken());
                    } catch (NoSuchElementException e) {
                        Toast.makeText(this, R.string.fileCorrupt, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    data.loadLine(line, version, this);
                }
            }
        } catch (FileNotFoundException e) {
            throw new SpreadSheetException(this, R.string.fileLoadFailed_str, e.getMessage(), e);
        } catch (IOException e) {
            throw new SpreadSheetException(this, R.string.fileLoadFailed_str, e.getMessage(), e);
        }
        
        // The view is told to refresh its contents from the loaded data when it exists.
        if (sheetView != null) {
            sheetView.setShouldUpdate(true);
        }
        
        // A freshly loaded sheet counts as unsaved-free, so the next pause writes nothing until it
        // is edited.
        data.dataChanged = false;
        return data;
    }

    public Data loadCSVFile(InputStream is, Data data, Context context) throws SpreadSheetException {
        return loadCSVFile(new InputStreamReader(is), data, context);
    }

    /**
     * Parses comma-separated text into the sheet, one line per row from row 0, using the first
     * character of the separator setting. A quote toggles quoted mode, in which the separator is
     * kept as text. Each field loses one leading and one trailing quote, and doubled quotes become
     * single ones. A line ending inside quotes raises an error, so fields cannot span lines.
     * Reading stops once every row of the sheet is filled.
     */
    public Data loadCSVFile(Reader reader, Data data, Context context) throws SpreadSheetException {
        try (BufferedReader br = new BufferedReader(reader, 1024)) {

            String line;
            int c;
            int r = 0;
            int end;
            int i;

            char delimiter = Settings.csvSeperator(context).charAt(0);
            char chr;
            
            while ((line = br.readLine()) != null) {
                c = 0;
                
                boolean inquotes = false;
                int start  = 0;

                String val;

                for (i = 0; i < line.length(); i++) {
                    chr = line.charAt(i);
                    
                    // Quotes only toggle the mode here; they are removed later when the field is
                    // cut out.
                    if (chr == '"') {
                        if (!inquotes) {
                            inquotes = true;
                        } else {
                            inquotes = false;
                        }
                    } else if (chr == delimiter && !inquotes) {
                        end = i;
                        
                        boolean chopfront = false;

                        val = line.substring(start, end);
                        if (val.startsWith("\"")) {
                            chopfront = true;
                            val = val.substring(1);
                        }
                        
                        if (val.endsWith("\"")) {
                            val = val.substring(0, val.length()-1);
                        }
                        // Inside a field doubled quotes are collapsed only when it began with a
                        // quote; the last field on a line is always collapsed. Traced on the third
                        // field of a,"b,c","say ""hi""": the leading quote goes, then the trailing
                        // one, leaving say ""hi"", which becomes say "hi".
                        if (chopfront) {
                            val = val.replaceAll("\"\"", "\"");
                        }
                        
                        // Cells are stored as raw text with no token list.
                        data.setValue(this, r, c, val, null);
                        start = i + 1;
                        
                        c++;
                        if (c > data.getNumCols()) {
                            // Allow columns to expand?
                        }
                    }
                }
                if (inquotes) {
                    throw new SpreadSheetException(this, R.string.unableToLoadCSV);
                }
                // The text after the last separator is the line's final field; an empty line still
                // yields one empty field in column 0.
                val = line.substring(start, i);
                if (val.startsWith("\"")) {
                    val = val.substring(1);
                }
                if (val.endsWith("\"")) {
                    val = val.substring(0, val.length()-1);
                }
                val = val.replaceAll("\"\"", "\"");
                data.setValue(this, r, c, val, null);
                end = i+1;
                c++;
                if (c > data.getNumCols()) {
                    // The fields past the last column are dropped; the next line still goes to
                    // the next row.
                }
                r++;
                // Lines past the sheet's last row are not read.
                if (r >= data.getNumRows()) {
                    // No rows left in the sheet, stop reading
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            throw new SpreadSheetException(this, R.string.fileLoadFailed_str, e.getMessage(), e);
        } catch (IOException e) {
            throw new SpreadSheetException(this, R.string.fileLoadFailed_str, e.getMessage(), e);
        }
        
        if (sheetView != null) {
            sheetView.setShouldUpdate(true);
        }
        
        // The import is marked changed so it will be saved.
        data.dataChanged = true;
        return data;
    }

    /**
     * The file name is lowercased before the comparison, so a name with an upper-case suffix still
     * matches a lower-case extension string.
     */
    private class LCFileFilter implements FilenameFilter {
        public boolean accept(File dir, String filename) {
            return filename.toLowerCase().endsWith(getString(R.string.fileExtCSV));
        }
    }

    /**
     * Case-sensitive match on the sheet extension, used for the load list.
     */
    private class ExtensionFileFilter implements FilenameFilter {
        public boolean accept(File dir, String filename) {
            return filename.endsWith(getString(R.string.fileExt));
        }
    }

    private FilenameFilter ssFilenameFilter = new ExtensionFileFilter();
    private FilenameFilter csvFilenameFilter = new LCFileFilter();

    // External applications
    public void throwError(String message) {
        // Reports an error by finishing this activity with the message in the result intent under
        // SpreadSheet.errorKey. Every caller therefore closes the sheet.
        Intent retIntent = new Intent();
        retIntent.putExtra(SpreadSheet.errorKey, message);
        // The result is RESULT_OK even for an error; the caller recognises the error by the
        // message under SpreadSheet.errorKey.
        setResult(RESULT_OK, retIntent);
        finish();
    }
    
    /**
     * Starts the scanner for a result when some installed app handles its action; otherwise it
     * shows an alert.
     */
    public void scanBarcode() {
        if (isBarcodeScannerInstalled()) {
            Intent intent = new Intent(barcodeScanner);
            startActivityForResult(intent, SpreadSheet.REQUEST_BARCODE);
        } else {
            displayAlert(R.string.barcodeScannerNotInstalled);
        }
    }
    
    /**
     * True when at least one installed activity answers the scanner action.
     */
    public boolean isBarcodeScannerInstalled() {
        PackageManager manager = getPackageManager();
        Intent intent = new Intent(barcodeScanner);
        List<ResolveInfo> apps = manager.queryIntentActivities(intent, 0);
        
        return (apps.size() > 0);
    }     
    
    // General methods    

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu: paste needs both a selection and clipboard
        // content, and copy needs a selection. Without a scanner the barcode item stays in the
        // menu but says so in its title.
        MenuItem menuitem = menu.findItem(R.id.paste);
        menuitem.setEnabled(sheetView.selection.type != SheetView.Selection.TYPE_NOTHING && Clipboard.getType() != Clipboard.TYPE_NONE);

        menuitem = menu.findItem(R.id.copy);
        menuitem.setEnabled(sheetView.selection.type != SheetView.Selection.TYPE_NOTHING);

        if (!isBarcodeScannerInstalled()) {
            menu.findItem(R.id.barcode).setTitle("Barcode Scanner not found");
        }

        return true;
    }

    /**
     * Only the file name dialogue shows the keyboard through this method; other ids do nothing.
     */
    public void showKeyboard(View v, int dialog) {
        switch (dialog) {
        case DIALOG_FILENAME:
            keyboard.showSoftInput(v, 0);
            break;
        }
    }    

    /**
     * The copy and rename dialogues share the newFileName field, so both hide the keyboard from
     * it.
     */
    public void dismissKeyboard(int dialog) {
        switch (dialog) {
            case DIALOG_FILENAME:
                keyboard.hideSoftInputFromWindow(filenameEditText.getWindowToken(), 0);
                break;
                
            case DIALOG_COPY:
            case DIALOG_RENAME:
                keyboard.hideSoftInputFromWindow(newFileName.getWindowToken(), 0);
                break;
        }
    }

    /**
     * Builds the backup stamp: year, month and day joined by ".", then "-", then hour, minute and
     * second joined by "." with no trailing separator. Every part below 10 gets a leading zero.
     */
    public String dateToString(Date date) {
        int[] fields = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };
        StringBuilder sb = new StringBuilder();
        GregorianCalendar gc = new GregorianCalendar();
            
        gc.setTime(date);
        
        for (int i: fields) {
            int val  = gc.get(i);

            // Calendar numbers months from 0, so one is added: the first month becomes "01".
            if (i == Calendar.MONTH)
                val ++;

            if (val < 10) {
                sb.append("0");
            }

            sb.append(val);

            if (i == Calendar.DAY_OF_MONTH) {
                sb.append("-");
            } else if (i != Calendar.SECOND) {
                sb.append(".");
            }
        }

        return sb.toString();
    }

    private void log(String message) {
	if (debug)
	    Log.i("Sheet", message);
    }
    
    @SuppressWarnings("unused")
    private void log(String message, ParserException e) {
	if (debug)
	    Log.e("Sheet", message, e);
    }

    /**
     * Pressing Next or Done on the keyboard acts like the OK button of the same dialogue. For
     * newFileName it is the copy OK while the copy dialogue shows and the rename OK otherwise.
     * Returning false leaves the editor's default handling in place.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_DONE:
                if (v.equals(filenameEditText)) {
                    onClick(fileOkButton);
                }
                
                if (v.equals(newFileName)) {
                    onClick(copyDialog != null && copyDialog.isShowing() ? copyOkButton : renameOkButton);
                }
                
                break;
        }

        return false;
    }

    /**
     * Asks for confirmation before deleting the long-pressed sheet. The question cannot be
     * dismissed by Back; only "yes" deletes, and "no" just closes it.
     */
    private void checkDelete() {
        AlertDialog.Builder check;
        AlertDialog alert;

        check = new AlertDialog.Builder(this);
        String areYouSure = getString(R.string.areYouSureYouWantToDelete_str).replace("%str", fileToDeleteRename);
        check.setMessage(areYouSure).setCancelable(false)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteSpreadSheetFile(fileToDeleteRename);
            }
        })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        alert = check.create();
        alert.show();
    }

    /**
     * Deletes the sheet file from the app folder; its backups in the backups folder stay. The
     * options and list dialogues close and the list is shown again, so onPrepareDialog lists the
     * remaining files.
     */
    private void deleteSpreadSheetFile(String filename) {
        String rootDir = getString(R.string.rootDir);
        String appDir  = getString(R.string.appDir);
        String fileext     = getString(R.string.fileExt);

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + rootDir + appDir + "/" + filename + fileext);
        file.delete();
        
        deleterenameDialog.dismiss();
        filerequesterDialog.dismiss();
        
        showDialog(DIALOG_LOADFILE);
    }

    /**
     * Insertion sort into a new list, reading the sort setting on each comparison. By date the
     * newest comes first; otherwise names are ordered without regard to case. A new item stops
     * before the first strictly later one, so equal items keep their input order. Dates 5, 9, 7
     * give [5], then [9, 5], then [9, 7, 5].
     */
    private ArrayList<FileInfo> sort(ArrayList<FileInfo> in) {
        ArrayList<FileInfo> out = new ArrayList<FileInfo>();

        for (FileInfo toInsert: in) {
            int j;
            for (j = 0; j < out.size(); j++) {
                if (Settings.sortByModifiedDate(this)) {
                    long d = out.get(j).lastModified;
                    
                    if (d < toInsert.lastModified) {
                        break;
                    }
                } else {
                    String s = out.get(j).name;
                    if (s.compareToIgnoreCase(toInsert.name) > 0) {
                        break;
                    }
                }
            }

            out.add(j, toInsert);
        }
        
        return out;
    }

    private void displayAlert(int id) {
        displayAlert(new SpannableString(getText(id)));
    }

    /**
     * Web addresses in the message become clickable links, and the movement method lets taps on
     * them work inside the alert.
     */
    public void displayAlert(SpannableString message) {
        TextView tv = new TextView(this);

        Linkify.addLinks(message, Linkify.WEB_URLS);

        tv.setText(message);
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(tv)
            .setCancelable(true)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A null message shows a fixed "<Unknown Error>" text instead.
     */
    public void displayAlert(String message) {
        if (message == null)
            message = "<Unknown Error>";

        displayAlert(new SpannableString(message));
    }

}
