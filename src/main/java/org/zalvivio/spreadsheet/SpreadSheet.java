/*
 * The launcher activity builds the main screen and asks for external-storage write permission.
 * Once it is granted, it moves any files from the app folder at the storage root into the same
 * folder under the public Documents directory. Its buttons start Sheet for create, load or CSV
 * import, or open About. When Sheet returns, any error text from the result is shown in
 * errorMessage. showInterface must run before anything touches errorMessage, and onCreate calls it
 * first.
 */
package org.zalvivio.spreadsheet;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;

import org.zalvivio.spreadsheet.activity.About;
import org.zalvivio.spreadsheet.activity.Sheet;
import org.zalvivio.spreadsheet.settings.Settings;

public class SpreadSheet extends AppCompatActivity implements View.OnClickListener
{

	/**
	 * Request codes for startActivityForResult; onActivityResult matches only REQUEST_FILENAME and
	 * REQUEST_LOAD.
	 */
	public static final int REQUEST_FILENAME=1;
	public static final int REQUEST_LOAD=2;
	public static final int REQUEST_BARCODE=3;
	public static final int REQUEST_CELLSETTINGS=4;
	/**
	 * Assigned in showInterface; every method that writes the message relies on that having run
	 * first.
	 */
	public TextView errorMessage=null;
	/**
	 * Extra key under which a returned Sheet result carries its error text.
	 */
	public static final String errorKey="org.zalvivio.spreadsheet.error";
	public static String app_tag="Spreadsheet";

	/**
	 * While false, both log and debug emit nothing.
	 */
	private static boolean debug=false;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results without an Intent are ignored, so the current message stays as it was.
		if (data!=null)
		{
			switch (requestCode)
			{
				case REQUEST_FILENAME:
				case REQUEST_LOAD:
					String error=data.getStringExtra(errorKey);
					// A non-empty error is shown; a null or empty one clears the line.
					if (error!=null && !"".equals(error))
						errorMessage.setText(error);
					else
						errorMessage.setText("");
					break;
			}
		}
	}

	private void log(String msg)
	{
	    if(debug)
	    {
            Log.d(app_tag,msg);
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults)
	{
		// Request code 1 is the code every requestPermissions call in this class passes.
		if(requestCode==1)
		{
			for(int i=0;i<permissions.length;i++)
			{
				log(permissions[i]+" "+(grantResults[i]==PackageManager.PERMISSION_GRANTED ? "Granted" : "Not Granted")+"("+grantResults[i]+")");
				// A granted write permission starts the folder migration. Any other permission, or
				// a denial, shows the needs-storage message.
				if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i]) && grantResults[i]==PackageManager.PERMISSION_GRANTED)
				{
					// Kick off the folder setup...
					checkDataFolder();
				}
				else
				{
					displayWritePermissionRequired();
				}
			}
		}
	}

	private void checkDataFolder()
	{
		// This code assumes we have permission to write to storage.
		String state = Environment.getExternalStorageState();
		// Any state other than mounted or mounted read-only counts as unavailable storage.
		if (!Environment.MEDIA_MOUNTED.equals(state)&&
				!Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			displayWritePermissionRequired();
		}
		else
		{
			errorMessage.setText("");
			String rootDir = getString(R.string.rootDir);
			String appDir = getString(R.string.appDir);
			// rootDir and appDir are joined by plain string concatenation, so any path separators
			// must come from the resource strings themselves.
			String old_sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
			String new_sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();

			File old_dir = new File(old_sdcard + rootDir + appDir);
			// Migration runs only when the old folder exists; otherwise nothing is moved.
			if (old_dir.exists())
			{
				File new_dir = new File(new_sdcard + rootDir + appDir);
				if (!new_dir.exists())
				{
					// mkdirs also creates any missing parent directories of the new folder.
					new_dir.mkdirs();
				}
				String[] everything = old_dir.list();
				log("Moving files... ("+everything.length+")");
				for (String s : everything)
				{
					File old_file = new File(old_sdcard + rootDir + appDir, s);
					File new_file = new File(new_sdcard + rootDir + appDir, s);
					log("   "+s);
					// renameTo reports failure by returning false. A failed file stays in the old
					// folder, only a log line records it, and the loop goes on.
					if(old_file.renameTo(new_file))
					{
						log("     moved");
					}
					else
					{
						log("     NOT moved!!!");
					}
				}
			} // End if data file moving
		}
	}

	private void displayWritePermissionRequired()
	{
		errorMessage.setText(R.string.needAccessToStorage);
	}

	@Override
	public void onClick(View v)
	{
		// Any button click first clears the previous error.
		errorMessage.setText("");
		Intent intent=null;
		switch (v.getId())
		{
			case R.id.create_button:
				// Create, load and import all need write permission. If it is denied, only the
				// request is made and no Sheet starts; after granting, the user must click again.
				if(ActivityCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED)
				{
					ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
				}
				else
				{
					intent = new Intent(this, Sheet.class);
					startActivityForResult(intent, REQUEST_FILENAME);
				}
				break;
			case R.id.load_button:
				if(ActivityCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED)
				{
					ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
				}
				else
				{
					intent = new Intent(this, Sheet.class);
					// The action extra tells Sheet what to do; create passes no action at all.
					intent.putExtra(Sheet.actionKey, Sheet.actionLoad);
					startActivityForResult(intent, REQUEST_LOAD);
				}
				break;
			case R.id.import_button:
				if(ActivityCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED)
				{
					ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
				}
				else
				{
					intent = new Intent(this, Sheet.class);
					intent.putExtra(Sheet.actionKey, Sheet.actionLoadCSV);
					// Import uses REQUEST_LOAD, so its error result is handled exactly like a
					// load.
					startActivityForResult(intent, REQUEST_LOAD);
				}
				break;
			case R.id.about_button:
				// About is started without expecting a result.
				intent = new Intent(this, About.class);
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		showInterface();
		// Without permission, the message is shown and permission requested; otherwise the
		// migration runs at once.
		if(ActivityCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED)
		{
			displayWritePermissionRequired();
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
		}
		else
		{
			checkDataFolder();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.main_context, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.settings:
			    // A static flag on Settings is set just before the activity starts, instead of
			    // passing an intent extra.
			    Settings.enableDecimalCommaSetting=true;
                startActivity(new Intent(this,Settings.class));
				return true;
			default:
				// Returning false leaves unmatched items for other handlers.
				return false;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	public void showInterface()
	{
		// The layout must be set before any findViewById lookup below.
		setContentView(R.layout.main);
		View myButton=findViewById(R.id.create_button);
		myButton.setOnClickListener(this);

		myButton=findViewById(R.id.load_button);
		myButton.setOnClickListener(this);

		myButton=findViewById(R.id.import_button);
		myButton.setOnClickListener(this);

		myButton=findViewById(R.id.about_button);
		myButton.setOnClickListener(this);

		errorMessage=(TextView) findViewById(R.id.errormessage);

		Intent intent=getIntent();
		if (intent!=null)
		{
			// When the launching intent carries a data URI, Sheet is started with actionLoadURI
			// and that URI, and its result is handled as a load.
			Uri uri=intent.getData();
			if (uri!=null)
			{
				// Open the sheet passed in with the launching intent
				Intent intent1=new Intent(this, Sheet.class);
				intent1.putExtra(Sheet.actionKey, Sheet.actionLoadURI);
				intent1.putExtra(Sheet.uriKey, uri);
				startActivityForResult(intent1, REQUEST_LOAD);
			}

			// Add ad
			MobileAds.initialize(getApplicationContext(),getResources().getString(R.string.banner_ad_unit_id));
			AdView mAdView=(AdView) findViewById(R.id.ad);
			AdRequest adRequest=new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}

		// The toolbar becomes the action bar, so the menu inflated in onCreateOptionsMenu appears
		// on it.
		Toolbar toolbar=(Toolbar) findViewById(R.id.mainToolbar);
		setSupportActionBar(toolbar);

	}

	/**
	 * A static twin of log for other classes, gated by the same debug flag.
	 */
	public static void debug(String msg)
	{
		if (debug)
			Log.d(app_tag,msg);
	}
}
