/*
 * Runs one Google Drive action on a save file, chosen by the DRIVEACTION extra, then finishes with
 * a result code on its launching intent. onCreate reads the extras and checks the accounts
 * permission on Android M and later. connectDrive then builds the Drive client, either from the
 * stored account or from the account chooser. dispatchAction starts a background thread that
 * downloads, uploads or counts saves in a root folder titled DraStic. onActivityResult resumes the
 * flow after the chooser (request 1) or an auth-consent screen (request 2), and retryCount, shared
 * by all three actions, lets the consent screen open only once.
 */
package com.aldetro.drastic.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.aldetro.drastic.data.EmuSettings;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nds.tszyjddgj.R;

public class DriveActivity extends Activity {
    /**
     * Local save file path from SLOTPATH; its file name, not its path, is the Drive title searched
     * and uploaded, and a download overwrites this file.
     */
    private String slotPath;
    private String gameName;
    /**
     * 10 downloads, 9 uploads and 11 counts saves; any other value, including 0 when the extra is
     * missing, finishes at once.
     */
    private int driveAction;
    /**
     * Counts UserRecoverableAuthIOException catches across re-runs of the action; only the first
     * one opens the consent screen, and a later one ends with 4109 instead of looping.
     */
    private short retryCount;

    /**
     * Built only after an account name is set on credential; every action uses it, so
     * dispatchAction must not run before it exists.
     */
    private Drive driveService;
    /**
     * Kept so onActivityResult can set the chosen account on it and reopen the chooser from it.
     */
    private GoogleAccountCredential credential;

    private Drive buildDriveService(GoogleAccountCredential gaCredential) {
        // Drive client on an Android HTTP transport with Gson JSON parsing, authorised by the
        // given credential's OAuth2 token.
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), gaCredential)
                .build();
    }

    // escapes a value placed inside a double-quoted Drive query string
    private static String escapeQuery(String value) {
        // Backslashes are doubled first so that the backslash added before each quote is not
        // doubled again; for example the title a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Returns null when nothing matches. A failed request is thrown on to the caller, so that a
     * failed lookup is not taken as "not found".
     */
    private File findFileInFolder(String fileName, String folderID) throws IOException {
        File file = null;
        String queryStr;

        try {
            // The title is matched exactly inside double quotes, and only binary files not in the
            // trash and directly in folderID are listed.
            queryStr = "mimeType='application/octet-stream' and trashed=false and title=\"" + escapeQuery(fileName) +
                    "\" and '" + folderID + "' in parents";

            FileList list = driveService.files().list()
                    .setQ(queryStr)
                    .execute();

            // getItems can be null on an empty result; titles are compared again and the first
            // exact match wins, so other files with the same title are ignored.
            if (list.getItems() != null && list.getItems().size() > 0) {
                for (File f: list.getItems()) {
                    if (f.getTitle().equals(fileName) ) {
                        file = f;
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            throw e;
        }

        return file;
    }

    /**
     * Request code 2 ties the system prompt to onRequestPermissionsResult; a permission already
     * granted goes straight to connectDrive.
     */
    private void checkAccountPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            // permission not yet granted
            String[] permissions = {android.Manifest.permission.GET_ACCOUNTS};
            // True when the user denied before, so the rationale dialog is posted instead of
            // asking at once.
            if (shouldShowRequestPermissionRationale(android.Manifest.permission.GET_ACCOUNTS)) {
                // user previously turned down the permission, show explanation why the permission is needed
                runOnUiThread(new PermissionRationaleTask(this, this, permissions));
            }
            else {
                requestPermissions(permissions, 2);
            }
        }
        else {
            // permission already granted
            connectDrive();
        }
    }

    /**
     * Asks for the full Drive scope. With a remembered account the action starts at once;
     * otherwise the chooser opens with request code 1 and onActivityResult continues. Any
     * exception here finishes with no result set.
     */
    private void connectDrive() {
        try {
            List<String> scopes;

            scopes = new ArrayList<>();
            scopes.add(DriveScopes.DRIVE);

            credential = GoogleAccountCredential.usingOAuth2(this, scopes);
            if (EmuSettings.googleDriveAccount != null) {
                credential.setSelectedAccountName(EmuSettings.googleDriveAccount);
                driveService = buildDriveService(credential);
                dispatchAction();
            }
            else {
                startActivityForResult(credential.newChooseAccountIntent(), 1);
            }
        }
        catch (Exception e) {
            finish();
        }
    }

    // thread for File IO functions
    private void downloadSave() {
        // Network calls run off the UI thread; toasts go through showToast, and the result is set
        // and finish called from this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean bOpResult;

                bOpResult = false;

                try {
                    if (slotPath != null) {
                        String queryStr;
                        FileList fileList;
                        String parentID = null;
                        File downloadedFile;
                        java.io.File localFile = new java.io.File(slotPath);

                        downloadedFile = null;

                        // Only a folder titled DraStic directly under root is searched; unlike
                        // uploadSave, a missing folder is not created and counts as a failure.
                        queryStr = "mimeType='application/vnd.google-apps.folder' and trashed=false and title='DraStic' and 'root' in parents";

                        fileList = driveService.files().list()
                                .setQ(queryStr)
                                .execute();

                        List<File> files;

                        files = fileList.getItems();

                        if (files != null && fileList.getItems().size() > 0) {
                            for (File file : fileList.getItems()) {
                                String name;

                                name = file.getTitle();
                                if (name.equals("DraStic")) {
                                    parentID = file.getId();
                                    break;
                                }

                            }
                            if (parentID != null) {
                                File existingFile;

                                // Looks up the local file's name, which matches the title
                                // uploadSave stores.
                                existingFile = findFileInFolder(localFile.getName(), parentID);
                                if (existingFile != null) {
                                    // Metadata is fetched by id to read its downloadUrl; a null or
                                    // empty URL makes the result a failure.
                                    downloadedFile = driveService.files().get(existingFile.getId()).execute();
                                    if (downloadedFile.getDownloadUrl() != null && downloadedFile.getDownloadUrl().length() > 0) {
                                        HttpResponse resp;

                                        // The content is fetched with the service's authorised
                                        // request factory and written over the local file at
                                        // slotPath; try-with-resources closes the stream even if
                                        // download throws.
                                        resp = driveService.getRequestFactory().buildGetRequest(new GenericUrl(downloadedFile.getDownloadUrl())).execute();
                                        try (FileOutputStream out = new FileOutputStream(localFile)) {
                                            resp.download(out);
                                        }
                                    }
                                    else {
                                        // nothing to download, so the result is a failure
                                        downloadedFile = null;
                                    }
                                }
                            }
                        }

                        // check the result...
                        if (downloadedFile != null) {
                            showToast(downloadedFile.getTitle() + " successfully downloaded");
                            bOpResult = true;
                        }
                        else {
                            showToast("Download failed");
                        }
                    }
                    // 4110 on success, 4109 otherwise; a null slotPath skips all network work and
                    // also gives 4109, with no toast.
                    setResult(bOpResult ? 4110 : 4109,  getIntent());
                    finish();
                }
                catch (UserRecoverableAuthIOException e) {
                    // Only the first recoverable auth error opens the consent screen (request 2);
                    // onActivityResult re-runs the action on approval, and a later such error ends
                    // with 4109.
                    ++retryCount;
                    if (retryCount <= 1) {
                        startActivityForResult(e.getIntent(), 2);
                    }
                    else {
                        setResult(4109, getIntent());
                        finish();
                    }
                }
                catch (Exception e) {
                    // Any other failure, network or file, ends with 4109 and no toast.
                    setResult(4109, getIntent());
                    finish();
                }
            }
        }).start();
    }

    /**
     * Sets the busy message for the action, then starts its worker thread; it runs only after
     * driveService is built, by connectDrive or onActivityResult.
     */
    private void dispatchAction() {
        switch (driveAction) {
            case 10:
                TextView tv = (TextView)findViewById(R.id.tw_busymsg);
                tv.setText(getResources().getString(R.string.str_sm_loaddrive_msg));
                downloadSave();
                break;
            case 9:

                tv = (TextView)findViewById(R.id.tw_busymsg);
                tv.setText(getResources().getString(R.string.str_sm_savedrive_msg));

                uploadSave();
                break;
            case 11:
                tv = (TextView)findViewById(R.id.tw_busymsg);
                tv.setText(getResources().getString(R.string.str_sm_checkdrive_msg));

                countSaves();
                break;
            // Unknown action: finishes without setting a result.
            default:
                finish();
                break;
        }
    }

    // thread for File IO functions
    private void uploadSave() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean bOpResult;

                bOpResult = false;

                try {
                    if (slotPath != null) {
                        String queryStr, parentID = null;
                        FileList list;
                        java.io.File localFile = new java.io.File(slotPath);

                        // The whole local file is sent as binary content, for both update and
                        // insert.
                        FileContent mediaContent = new FileContent("application/octet-stream",
                                localFile);

                        queryStr = "mimeType='application/vnd.google-apps.folder' and trashed=false and title='DraStic' and 'root' in parents";

                        list = driveService.files().list()
                                .setQ(queryStr)   // query
                                .execute();
                        boolean bRootFound;

                        bRootFound = true;
                        // No DraStic folder in root yet, so one is inserted with no parent set.
                        if (list.getItems() == null || list.getItems().size() == 0) {
                            File newParentFolder;

                            newParentFolder = new File();
                            newParentFolder.setTitle("DraStic");
                            newParentFolder.setMimeType("application/vnd.google-apps.folder");
                            newParentFolder = driveService.files().insert(newParentFolder).execute();
                            if (newParentFolder != null) {
                                parentID = newParentFolder.getId();
                            }
                            else {
                                bRootFound = false;
                            }
                        }
                        else {
                            for (File file : list.getItems()) {
                                String name;

                                name = file.getTitle();
                                if (name.equals("DraStic")) {
                                    parentID = file.getId();
                                    break;
                                }

                            }
                        }

                        // If none of the listed folders is titled exactly DraStic, parentID stays
                        // null and nothing is uploaded, which gives 4109 with no toast.
                        if (bRootFound && parentID != null) {
                            File existingFile, uploadedFile;

                            existingFile = findFileInFolder(localFile.getName(), parentID);
                            // An existing file with the same title is overwritten by id, passing
                            // its own metadata back; otherwise a new file is inserted under the
                            // folder.
                            if (existingFile != null) {
                                // update
                                uploadedFile = driveService.files().update(existingFile.getId(), existingFile, mediaContent).execute();
                            } else {
                                // create
                                File fileMetaData = new File();

                                fileMetaData.setMimeType("application/octet-stream");
                                fileMetaData.setTitle(localFile.getName()); // save only name, not path
                                // The parent list makes the new file a child of the DraStic
                                // folder.
                                List<ParentReference> newParentReference = Arrays.asList(new ParentReference[]{new ParentReference().setId(parentID)});
                                fileMetaData.setParents(newParentReference);
                                uploadedFile = driveService.files().insert(fileMetaData, mediaContent).execute();
                            }

                            // check the result...
                            if (uploadedFile != null) {
                                showToast(uploadedFile.getTitle() + " successfully uploaded");
                                bOpResult = true;
                            }
                            else {
                                showToast("Upload failed");
                            }
                        }
                    }
                    // 4111 on success, 4109 on any failure or when slotPath is null.
                    setResult(bOpResult ? 4111 : 4109,  getIntent());
                    finish();
                }
                catch (UserRecoverableAuthIOException e) {
                    ++retryCount;
                    if (retryCount <= 1) {
                        startActivityForResult(e.getIntent(), 2);
                    }
                    else {
                        setResult(4109, getIntent());
                        finish();
                    }
                }
                catch (Exception e) {
                    setResult(4109, getIntent());
                    finish();
                }
            }
        }).start();
    }

    private void countSaves() {
        // thread for File IO functions
        new Thread(new Runnable() {
            @Override
            public void run() {
                String queryStr, parentID = null;
                FileList list;
                int saveCtr;
                // One flag per slot, 0 to 9. It is put on the intent before the search, so the
                // 4109 result after a second auth error still carries AVAILSLOTS, all false.
                boolean availSlots[] = new boolean[10];
                for (int sSlot=0; sSlot < availSlots.length; sSlot++) {
                    availSlots[sSlot] = false;
                }
                saveCtr = 0;
                getIntent().putExtra("AVAILSLOTS", availSlots);
                try {
                    // With no GAMENAME extra nothing is searched, and 4108 is returned with all
                    // flags false and no toast.
                    if (gameName != null) {
                        queryStr = "mimeType='application/vnd.google-apps.folder' and trashed=false and title='DraStic' and 'root' in parents";

                        list = driveService.files().list()
                                .setQ(queryStr)   // query
                                .execute();
                        if (list.getItems() != null && list.getItems().size() > 0) {
                            for (File file : list.getItems()) {
                                String name;

                                name = file.getTitle();
                                if (name.equals("DraStic")) {
                                    parentID = file.getId();
                                    break;
                                }
                            }

                            if (parentID != null) {
                                int sSlot;

                                String fName;

                                // Cuts the name at its last dot: pokemon.nds gives pokemon. A name
                                // with no dot makes substring throw, and the generic catch below
                                // then finishes with no result set.
                                fName = gameName.substring(0, gameName.lastIndexOf("."));
                                // Base names of one character are skipped, which leaves all flags
                                // false.
                                if (fName != null && fName.length() > 1) {
                                    // "contains" is a substring match, so titles of other games
                                    // holding this name can be returned as well; only a title
                                    // that is this name, '_' and the slot is counted below.
                                    queryStr = "mimeType='application/octet-stream' and trashed=false and title contains \"" + escapeQuery(fName) +
                                            "\" and '" + parentID + "' in parents";
                                    list = driveService.files().list()
                                            .setQ(queryStr)   // query
                                            .execute();
                                    if (list.getItems() != null && list.getItems().size() > 0) {
                                        for (File file : list.getItems()) {
                                            String name;

                                            name = file.getTitle();
                                            // A title counts only when its last underscore sits
                                            // right after the base name. With base pokemon,
                                            // pokemon_3.dss passes, while pokemon_x_3.dss (last
                                            // underscore at 9, not 7) is skipped.
                                            if (name.lastIndexOf("_") == fName.length() && name.startsWith(fName)) {
                                                String sSlotStr;

                                                try {
                                                    // The slot is the text between the last underscore
                                                    // and .dss: pokemon_3.dss gives 3. A slot of 10 or
                                                    // more, a negative one, or a title with no .dss
                                                    // falls into the IndexOutOfBounds catch and is not
                                                    // counted. Two files with the same title set one
                                                    // flag but add 2 to saveCtr.
                                                    sSlotStr = file.getTitle().substring(file.getTitle().lastIndexOf("_") + 1, file.getTitle().lastIndexOf(".dss"));
                                                    sSlot = Integer.parseInt(sSlotStr);
                                                    availSlots[sSlot] = true;
                                                    saveCtr++;
                                                }
                                                catch (NumberFormatException e) {
                                                    // bad file name
                                                }
                                                catch (IndexOutOfBoundsException e) {
                                                    // bad slot number, or no ".dss" in the title
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Put again after the search so the intent holds the filled flags.
                        getIntent().putExtra("AVAILSLOTS", availSlots);

                        // Singular only for exactly one: 1 save, 0 saves, 3 saves.
                        showToast(saveCtr + " save" + ((saveCtr == 1) ? "" : "s") + " found");
                    }

                    // 4108 whether or not any save was found.
                    setResult(4108,  getIntent());
                    finish();
                    return;
                }
                catch (UserRecoverableAuthIOException e) {
                    ++retryCount;
                    if (retryCount <= 1) {
                        // Returning here skips finish, so the activity stays open to receive the
                        // consent result.
                        startActivityForResult(e.getIntent(), 2);
                        return;
                    }
                    else {
                        // Falls through to finish below with 4109 set.
                        setResult(4109, getIntent());
                    }
                }
                catch (Exception e) {
                }
                // Reached after a later auth error or any other exception; after another exception
                // no result is set.
                finish();
            }
        }).start();
    }

    /**
     * Callable from worker threads; the toast is posted to the UI thread and uses the application
     * context.
     */
    public void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case (1):

                // A chooser result must carry the account name. It is saved in
                // EmuSettings.googleDriveAccount, so later runs of connectDrive skip the chooser.
                if (resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null) {
                    String accountName;

                    accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        credential.setSelectedAccountName(accountName);
                        driveService = buildDriveService(credential);
                        EmuSettings.googleDriveAccount = accountName;
                    }
                    else {
                        finish();
                        return;
                    }
                }
                else {
                    // A cancelled chooser ends the action with no result set (RESULT_CANCELED).
                    finish();
                    return;
                }
                break;
            // Return from the consent screen: on approval the action is dispatched again;
            // otherwise the account chooser reopens, and a newly chosen account then runs the
            // action.
            case (2):
                if (resultCode != RESULT_OK) {
                    startActivityForResult(credential.newChooseAccountIntent(), 1);
                    return;
                }
                break;
            // Other request codes are ignored.
            default:
                return;
        }
        // Reached only after an account was chosen or consent was given.
        dispatchAction();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // getExtras is dereferenced here, so the intent must carry extras; a missing SLOTPATH
        // leaves slotPath null, and an upload or download then ends with 4109.
        slotPath = getIntent().getExtras().getString("SLOTPATH");
        driveAction = getIntent().getExtras().getInt("DRIVEACTION");
        gameName = null;
        // GAMENAME is read only for the count action.
        if (driveAction == 11) {
            gameName = getIntent().getExtras().getString("GAMENAME");
        }

        // The busy layout must be set before dispatchAction looks up tw_busymsg.
        setContentView(R.layout.busy_activity);
        TextView tv = (TextView)findViewById(R.id.tw_busymsg);
        tv.setTypeface(FontHelper.getTypeface(getApplicationContext()));

        retryCount = 0;

        // Before Android M the permission is granted at install, so no runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAccountPermission();
        }
        else {
            connectDrive();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 2) {
            // An empty grantResults, as from an interrupted request, counts as a denial.
            if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                connectDrive();
            }
            else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DriveActivity.this);
                        builder.setMessage(getResources().getString(R.string.str_perm_acct_warn)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog cannot be cancelled, so OK is the only way out; the
                                // activity then finishes with no result set.
                                finish();
                                dialog.cancel();
                            }
                        });
                        builder.create().show();
                    }
                });
            }
        }
    }
}
