/*
 * Screen for adding, viewing, editing and deleting a single note, with a horizontal colour picker
 * whose selection is kept in the local database. onCreate builds the helpers and the colour list,
 * loads any note passed in the intent, then sets up the toolbar in add mode or view mode. The
 * options menu either switches view mode into edit mode or asks to delete. Every save or delete
 * goes through submitNote, which reads the current fields and selectedColor, enqueues one request
 * and updates note and refreshAction in its callback. onBackPressed hands note, position and
 * refreshAction back to the caller as the result, and each success path calls it to close the
 * screen.
 */
package com.evmedor.sacred.screen

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.evmedor.sacred.R
import com.evmedor.sacred.adapter.ColorPickerAdapter
import com.evmedor.sacred.model.Color
import com.evmedor.sacred.model.Notes
import com.evmedor.sacred.service.NotificationReceiver
import app.ui.dialog.LoadingDialog
import app.ui.dialog.listener.DialogCallback
import app.database.ChasingSacredDatabase
import app.network.request.CommentCallback
import app.network.request.ManageNoteRequest
import app.facebook.auth.AppPreferences
import app.facebook.auth.MessageHelper
import app.facebook.auth.NetworkChecker
import app.facebook.auth.emptyIfNull
import app.facebook.auth.MessageHelper.Utils.hideKeyboard
import com.google.gson.JsonElement
import kotlinx.android.synthetic.main.activity_edit_note.*
import retrofit2.Call
import java.util.ArrayList

class EditNoteActivity : AppCompatActivity(), ColorPickerAdapter.ColorClickListener {

    private lateinit var notificationReceiver: NotificationReceiver
    private var connectionChecker: NetworkChecker? = null
    private var sessionManager: AppPreferences? = null
    /**
     * Kept so onDestroy can cancel a request still running when the screen goes away; each
     * submitNote call replaces it.
     */
    var apiCall: Call<JsonElement>? = null
    private var progressDialog: LoadingDialog? = null
    /**
     * Note received under the "model" extra, or, after an add, a fresh note filled from the server
     * reply; returned to the caller as "data".
     */
    private var note: Notes? = null
    /**
     * Position string from the caller, passed back unchanged in the result; empty when the extra
     * is absent.
     */
    var position = ""
    /**
     * Tells the caller what happened: "false" until a request succeeds, then "add", "delete" or
     * "edit".
     */
    private var refreshAction = "false"
    /**
     * Colour string sent with every request; starts as the database's selected colour, becomes the
     * note's colour when a note is passed in, and follows each picker tap.
     */
    private var selectedColor = ""
    private lateinit var databaseHelper: ChasingSacredDatabase
    private var colorAdapter: ColorPickerAdapter? = null
    /**
     * Snapshot taken in setupColorList; onColorSelect indexes into this list, not into the list
     * the adapter is later refreshed with.
     */
    private var colorList: ArrayList<Color> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_note)

        MessageHelper.utils.setImmersiveMode(this)
        initialize()
        // Listeners are attached after initialize, so the setText calls made while setting up the
        // toolbar do not reach the text watcher.
        bindListeners()
    }

    private fun initialize() {
        connectionChecker = NetworkChecker(this)
        sessionManager = AppPreferences(this)
        progressDialog = LoadingDialog(this)
        databaseHelper = ChasingSacredDatabase(this)
        // The adapter must exist before the note's colour is applied below, because that step
        // refreshes it.
        setupColorList()
        selectedColor = databaseHelper.getSelectedColor()

        notificationReceiver = NotificationReceiver(this)
        // Registered here and unregistered in onDestroy.
        registerReceiver(notificationReceiver, IntentFilter("Notification"))

        if (intent.hasExtra("model")) {
            note = intent.getParcelableExtra("model")
            position = if (intent.hasExtra("position")) {
                intent.getStringExtra("position").emptyIfNull()
            } else {
                ""
            }
            // Marks the note's colour as selected in the database so the picker highlights it,
            // then reloads the adapter from the database.
            databaseHelper.selectColor(note?.color!!)
            colorAdapter?.updateList(databaseHelper.getAllColors())
            selectedColor = note?.color!!
        }

        // Only with a connection is the toolbar set up, which also fills the fields and chooses
        // the mode; offline the screen shows an error snackbar and the fields are not filled.
        if (connectionChecker!!.isConnected()) {
            setupToolbar()
        } else {
            MessageHelper.utils.showErrorSnackbar(this, layoutRootView, getString(R.string.err_no_connection))
        }

        // An unparsable colour string makes parseColor throw; the catch leaves the default
        // backgrounds in place.
        try {
            tillTitle.setBackgroundColor(android.graphics.Color.parseColor(databaseHelper.getSelectedColor()))
            edtNoteTitle.setBackgroundColor(android.graphics.Color.parseColor(databaseHelper.getSelectedColor()))
            edtNoteDesc.setBackgroundColor(android.graphics.Color.parseColor(databaseHelper.getSelectedColor()))
        } catch (e: Exception) {

        }

    }


    private fun bindListeners() {
        edtNoteTitle.addTextChangedListener(textWatcher)
        edtNoteDesc.addTextChangedListener(textWatcher)

        // Clears the previous title error before validating again.
        btnSave.setOnClickListener {
            tillTitle.error = null
            hideKeyboard(this)
            if (validateInputs()) {
                progressDialog?.show()
                // Add mode is chosen when the "fromAddNote" extra equals the add_note string, and
                // "0" is sent as the id of a note that does not exist yet; otherwise the existing
                // note's id and type go with "edit".
                if (intent.getStringExtra("fromAddNote") == getString(R.string.add_note)) {
                    submitNote("0", "add")
                } else {
                    submitNote(note?.id!!, "edit", note?.type.emptyIfNull())
                }
            }
        }

    }

    private fun setupColorList() {
        colorList = databaseHelper.getAllColors()
        rvColor.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        colorAdapter = ColorPickerAdapter(this, colorList, this)
        rvColor.adapter = colorAdapter
    }

    private fun showDeleteDialog(context: Context) {
        val builder = AlertDialog.Builder(context)
        // setCancelable(false) means only the two buttons close the dialog; confirming sends a
        // "delete" request and shows the loading dialog until the reply.
        builder.setTitle(context.getString(R.string.confirm_delete)).setCancelable(false)
            .setPositiveButton(context.getString(R.string.confirm)) { dialogInterface, _ ->
                submitNote(note?.id!!, "delete")
                progressDialog?.show()
                dialogInterface.cancel()
            }
            .setNegativeButton(context.getString(R.string.cancel), CancelClickListener.instance)
        builder.create().show()
    }

    /**
     * type defaults to empty, which is what add and delete send; title, description and colour are
     * read from the screen at the moment of the call.
     */
    private fun submitNote(id: String, action: String, type: String = "") {
        val userId = sessionManager?.userId!!
        val title = edtNoteTitle.text.toString()
        val color = selectedColor
        val description = edtNoteDesc.text.toString()
        apiCall = ManageNoteRequest(
            context = this,
            userId = userId,
            noteId = id,
            action = action,
            title = title,
            type = type,
            color = color,
            description = description,
            callBack = object : CommentCallback {
                override fun onSuccess(code: Int, result: JsonElement?) {
                    // A null result skips every branch below; code 1 means success, 0 shows the
                    // server message as an error, and any other code does nothing.
                    result?.let { json ->
                        when (code) {
                            1 -> {

                                //////////////////////////  Note Add And Delete /////////////////////////////
                                if (action == "add") {
                                    // The new note replaces the one from the intent, so the caller
                                    // receives the server's copy including the id it assigned.
                                    note = Notes()
                                    if (json.asJsonObject.has("content")) {
                                        val content = json.asJsonObject.get("content")
                                        if (content.asJsonObject.has("noteList")) {
                                            val noteJsonArray = content.asJsonObject.get("noteList").asJsonArray
                                            if (noteJsonArray.size() > 0) {
                                                // Each entry overwrites the same note, so with
                                                // several entries the last one's values remain; a
                                                // missing or JSON-null field becomes "". Example:
                                                // [{"id":"42","title":"A"}] yields id "42", title
                                                // "A" and every other field "".
                                                for (i in 0 until noteJsonArray.size()) {
                                                    val innerObj = noteJsonArray[i]
                                                    note?.id = (if (innerObj.asJsonObject.has("id") && !innerObj.asJsonObject.get("id").isJsonNull) innerObj.asJsonObject["id"].asString else "")
                                                    note?.title = (if (innerObj.asJsonObject.has("title") && !innerObj.asJsonObject.get("title").isJsonNull) innerObj.asJsonObject["title"].asString else "")
                                                    note?.description = (if (innerObj.asJsonObject.has("description") && !innerObj.asJsonObject.get("description").isJsonNull) innerObj.asJsonObject["description"].asString else "")
                                                    note?.status = (if (innerObj.asJsonObject.has("status") && !innerObj.asJsonObject.get("status").isJsonNull) innerObj.asJsonObject["status"].asString else "")
                                                    note?.createdAt = (if (innerObj.asJsonObject.has("createdAt") && !innerObj.asJsonObject.get("createdAt").isJsonNull) innerObj.asJsonObject["createdAt"].asString else "")
                                                    note?.type = (if (innerObj.asJsonObject.has("type") && !innerObj.asJsonObject.get("type").isJsonNull) innerObj.asJsonObject["type"].asString else "")
                                                    note?.color = (if (innerObj.asJsonObject.has("color") && !innerObj.asJsonObject.get("color").isJsonNull) innerObj.asJsonObject["color"].asString else "")
                                                }
                                            }
                                        }

                                        // Dismissing and finishing happen only when the reply has
                                        // "content"; the return below runs either way.
                                        progressDialog?.dismiss()
                                        progressDialog?.setOnDismissCallback(object : DialogCallback {
                                            override fun onDismissed(dialog: LoadingDialog) {
                                                Toast.makeText(this@EditNoteActivity, json.asJsonObject["message"].asString, Toast.LENGTH_SHORT).show()
                                            }
                                        })
                                        // refreshAction must be set before onBackPressed, which copies
                                        // it into the result and finishes.
                                        refreshAction = "add"
                                        onBackPressed()
                                    }
                                    return
                                } else if (action == "delete") {
                                    // Delete uses nothing from the reply except its message.
                                    progressDialog?.dismiss()
                                    progressDialog?.setOnDismissCallback(object : DialogCallback {
                                        override fun onDismissed(dialog: LoadingDialog) {
                                            Toast.makeText(this@EditNoteActivity, json.asJsonObject["message"].asString, Toast.LENGTH_SHORT).show()
                                        }
                                    })
                                    refreshAction = "delete"
                                    onBackPressed()
                                    return
                                }

                                //////////////////////////  Note Update //////////////////////////
                                if (json.asJsonObject.has("content")) {
                                    val content = json.asJsonObject["content"]
                                    if (content.asJsonObject.has("noteList")) {
                                        val noteJsonArray = content.asJsonObject.get("noteList").asJsonArray
                                        if (noteJsonArray.size() > 0) {
                                            for (i in 0 until noteJsonArray.size()) {
                                                val innerObj = noteJsonArray[i]
                                                note?.id = (if (innerObj.asJsonObject.has("id") && !innerObj.asJsonObject.get("id").isJsonNull) innerObj.asJsonObject["id"].asString else "")
                                                note?.title = (if (innerObj.asJsonObject.has("title") && !innerObj.asJsonObject.get("title").isJsonNull) innerObj.asJsonObject["title"].asString else "")
                                                note?.description = (if (innerObj.asJsonObject.has("description") && !innerObj.asJsonObject.get("description").isJsonNull) innerObj.asJsonObject["description"].asString else "")
                                                note?.status = (if (innerObj.asJsonObject.has("status") && !innerObj.asJsonObject.get("status").isJsonNull) innerObj.asJsonObject["status"].asString else "")
                                                note?.createdAt = (if (innerObj.asJsonObject.has("updatedAt") && !innerObj.asJsonObject.get("updatedAt").isJsonNull) innerObj.asJsonObject["updatedAt"].asString else "")
                                                note?.type = (if (innerObj.asJsonObject.has("type") && !innerObj.asJsonObject.get("type").isJsonNull) innerObj.asJsonObject["type"].asString else "")
                                                note?.color = (if (innerObj.asJsonObject.has("color") && !innerObj.asJsonObject.get("color").isJsonNull) innerObj.asJsonObject["color"].asString else "")
                                            }
                                        }
                                    }
                                }

                                progressDialog?.dismiss()
                                // The callback refills the fields from the parsed note and stores
                                // its type and colour through saveColorPref.
                                progressDialog?.setOnDismissCallback(object : DialogCallback {
                                    override fun onDismissed(dialog: LoadingDialog) {
                                        MessageHelper.utils.showSuccessSnackbar(this@EditNoteActivity, layoutRootView, json.asJsonObject["message"].asString)
                                        edtNoteTitle.setText(note?.title)
                                        edtNoteDesc.setText(note?.description)
                                        databaseHelper.saveColorPref(note?.type, note?.color)
                                    }
                                })
                                refreshAction = "edit"
                                onBackPressed()
                            }

                            0 -> {
                                // The server's message is shown as an error; the screen stays open
                                // and refreshAction is unchanged.
                                progressDialog?.dismiss()
                                progressDialog?.setOnDismissCallback(object : DialogCallback {
                                    override fun onDismissed(dialog: LoadingDialog) {
                                        MessageHelper.utils.showErrorSnackbar(this@EditNoteActivity, layoutRootView, json.asJsonObject["message"].asString)
                                    }
                                })
                            }
                            else -> {}
                        }
                    }
                }

                // Any failure shows the generic err_message text, whatever the code or result.
                override fun onFailed(code: Int, result: JsonElement?) {
                    progressDialog?.dismiss()
                    progressDialog?.setOnDismissCallback(object : DialogCallback {
                        override fun onDismissed(dialog: LoadingDialog) {
                            MessageHelper.utils.showErrorSnackbar(this@EditNoteActivity, layoutRootView, getString(R.string.err_message))
                        }
                    })
                }
            }
        ).enqueue()
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (intent.getStringExtra("fromAddNote") == getString(R.string.add_note)) {
            supportActionBar?.title = getString(R.string.add_note)
            edtNoteTitle.setText("")
            edtNoteDesc.setText("")
            btnSave.text = getString(R.string.add_note)
            // Delayed 500 ms so the list is laid out before scrolling to the selected colour; any
            // exception during the scroll is ignored.
            Handler().postDelayed({
                try {
                    rvColor.scrollToPosition(databaseHelper.getSelectedColorIndex())
                } catch (e: Exception) {

                }
            }, 500)
        } else {
            supportActionBar?.title = getString(R.string.view_note)
            // View mode makes the fields read-only by refusing touch focus and hides Save until
            // edit mode is chosen from the menu.
            edtNoteTitle.isFocusableInTouchMode = false
            edtNoteDesc.isFocusableInTouchMode = false
            edtNoteTitle.setText(note?.title)
            edtNoteDesc.setText(note?.description)
            btnSave.visibility = View.GONE

            // The note's own colour is tried first; if it fails to parse, the database's selected
            // colour is used for all four views.
            try {
                tillTitle.setBackgroundColor(android.graphics.Color.parseColor(note?.color))
                edtNoteTitle.setBackgroundColor(android.graphics.Color.parseColor(note?.color))
                edtNoteDesc.setBackgroundColor(android.graphics.Color.parseColor(note?.color))
                cst_edit_note.setBackgroundColor(android.graphics.Color.parseColor(note?.color))
            } catch (e: Exception) {
                tillTitle.setBackgroundColor(android.graphics.Color.parseColor(databaseHelper.getSelectedColor()))
                edtNoteTitle.setBackgroundColor(android.graphics.Color.parseColor(databaseHelper.getSelectedColor()))
                edtNoteDesc.setBackgroundColor(android.graphics.Color.parseColor(databaseHelper.getSelectedColor()))
                cst_edit_note.setBackgroundColor(android.graphics.Color.parseColor(databaseHelper.getSelectedColor()))
            }
        }

        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_back)

        // The navigation arrow goes through onBackPressed so the result is still returned.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleAppearance)
    }

    /**
     * The title is checked first, so at most one error shows at a time; whitespace-only input
     * counts as empty, e.g. "   " trims to "" and fails. A title error appears on the input
     * layout, a description error as a snackbar.
     */
    private fun validateInputs(): Boolean {
        val title = edtNoteTitle.text.toString().trim()
        if (title.isEmpty()) {
            tillTitle.error = getString(R.string.err_title_is_required)
            edtNoteTitle.requestFocus()
            return false
        }

        val description = edtNoteDesc.text.toString().trim()
        if (description.isEmpty()) {
            MessageHelper.utils.showErrorSnackbar(this, layoutRootView, getString(R.string.err_description_required))
            edtNoteDesc.requestFocus()
            return false
        }

        return true
    }

    /**
     * beforeTextChanged disables Save, but onTextChanged and afterTextChanged re-enable it during
     * the same edit, so any change leaves Save enabled with the primary background.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
            btnSave.isEnabled = false
        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            btnSave.isEnabled = true
            btnSave.background = ContextCompat.getDrawable(this@EditNoteActivity, R.drawable.bg_primary_button)
        }

        override fun afterTextChanged(editable: Editable) {
            btnSave.isEnabled = true
            btnSave.background = ContextCompat.getDrawable(this@EditNoteActivity, R.drawable.bg_primary_button)
        }
    }

    override fun onBackPressed() {
        // Reuses the incoming intent as the result, so its original extras travel back as well,
        // with "data", "position" and "refresh" overwritten. Called both for the user's back
        // action and from the success paths of submitNote.
        intent.putExtra("data", note).putExtra("position", position).putExtra("refresh", refreshAction)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        //inflate menu
        if (intent.getStringExtra("fromAddNote") != getString(R.string.add_note)) {
            menuInflater.inflate(R.menu.menu_note_item, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //handle menu item clicks
        val id = item.itemId
        // Switches view mode to edit mode in place: white background, a visible Update button and
        // editable fields, with the picker scrolled to the selection after 500 ms.
        if (id == R.id.editNote) {
            supportActionBar?.title = getString(R.string.update_note)
            cst_edit_note.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
            btnSave.visibility = View.VISIBLE
            btnSave.text = getString(R.string.update_note)

            edtNoteTitle.isFocusableInTouchMode = true
            edtNoteDesc.isFocusableInTouchMode = true

            Handler().postDelayed({
                try {
                    rvColor.scrollToPosition(databaseHelper.getSelectedColorIndex())
                } catch (e: Exception) {

                }
            }, 500)
        } else if (id == R.id.deleteNote) {
            showDeleteDialog(this)
        }

        // Returns true for every item, so no other handler sees it.
        return true
    }

    override fun onDestroy() {
        try {
            // The catch ignores any error raised while unregistering.
            unregisterReceiver(notificationReceiver)
        } catch (e: Exception) {
        }
        // Cancels the request still running, if any, before the activity is torn down.
        apiCall?.cancel()
        super.onDestroy()
    }

    /**
     * position indexes colorList; the choice is saved to the database, the adapter reloaded,
     * selectedColor updated for the next submitNote, and the three input backgrounds repainted.
     */
    override fun onColorSelect(position: Int) {
        // Choosing a colour counts as a change, so Save is enabled just as for text edits.
        btnSave.isEnabled = true
        btnSave.background = ContextCompat.getDrawable(this@EditNoteActivity, R.drawable.bg_primary_button)
        databaseHelper.selectColor(colorList[position].color.emptyIfNull())
        colorAdapter?.updateList(databaseHelper.getAllColors())
        selectedColor = colorList[position].color!!

        rvColor.scrollToPosition(databaseHelper.getSelectedColorIndex())
        tillTitle.setBackgroundColor(android.graphics.Color.parseColor(colorList[position].color))
        edtNoteTitle.setBackgroundColor(android.graphics.Color.parseColor(colorList[position].color))
        edtNoteDesc.setBackgroundColor(android.graphics.Color.parseColor(colorList[position].color))

    }

}
