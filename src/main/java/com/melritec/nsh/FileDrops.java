package com.melritec.nsh;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Native OS file drops. A drop landing on a node that takes files copies
 * its files into the app cache on a worker thread and hands the copies'
 * URIs to the mounter.
 */
final class FileDrops implements View.OnDragListener
{
	private static final String TAG = "nsh";

	private final Mounter mounter;
	private final View root;
	/**
	 * files tells whether this drag session offers non-text data; target is the highlighted node,
	 * with 0 for none.
	 */
	private boolean files;
	private int target;

	FileDrops(Mounter mounter, View root) {
		this.mounter = mounter;
		this.root = root;
	}

	/** A drag isn't files when it carries text-like MIME types only. */
	static boolean offersFiles(ClipDescription description) {
		if (description == null)
			return false;
		for (int i = 0; i < description.getMimeTypeCount(); i++) {
			String type = description.getMimeType(i);
			// One non-text type is enough; a description with no types is not files.
			if (!type.startsWith("text/"))
				return true;
		}
		return false;
	}

	@Override
	public boolean onDrag(View view, DragEvent event) {
		switch (event.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED:
			files = offersFiles(event.getClipDescription());
			// Returning false here means this listener gets no more events for the session.
			return files;   // join this session only when there is something to take
		case DragEvent.ACTION_DRAG_ENTERED:
			return true;
		case DragEvent.ACTION_DRAG_LOCATION:
			setTarget(files ? targetAt(event.getX(), event.getY()) : 0, true);
			return true;
		case DragEvent.ACTION_DROP:
			return drop(event);
		case DragEvent.ACTION_DRAG_EXITED:
			setTarget(0, true);
			return true;
		case DragEvent.ACTION_DRAG_ENDED:
			setTarget(0, true);
			files = false;
			return true;
		default:
			return false;
		}
	}

	private int targetAt(float localX, float localY) {
		return targetAt(mounter, root, localX, localY);
	}

	/** The node id under (x, y) that takes a file drop, or 0. */
	static int targetAt(Mounter mounter, View root, float localX, float localY) {
		View view = TouchTracker.deepest(root, localX, localY);
		// climb from the deepest hit toward the root
		while (view != null) {
			if (view instanceof Node) {
				int id = ((Node)view).nodeId();
				if (mounter.takesFileDrops(id))
					return id;
			}
			if (view == root)
				return 0;
			ViewParent parent = view.getParent();
			view = parent instanceof View ? (View)parent : null;
		}
		return 0;
	}

	/** Keep at most one hover-highlighted node alive, leaving it exactly
	 *  once. */
	private void setTarget(int id, boolean notify) {
		if (id == target)
			return;
		int previous = target;
		target = id;
		// Event 54 goes to the node being left, and 53 goes to the node entered, through fileDrop
		// with no paths.
		if (notify && previous != 0 && mounter.wants(previous, Native.FILE_DRAG_LEAVE))
			mounter.event(previous, Native.FILE_DRAG_LEAVE);
		if (id != 0 && mounter.wants(id, Native.FILE_DRAG_ENTER))
			mounter.fileDrop(id, Native.FILE_DRAG_ENTER, new String[0], 0, 0);
	}

	private boolean drop(DragEvent event) {
		final float localX = event.getX(), localY = event.getY();
		// The target is found again at the drop point instead of reusing target.
		final int dropTarget = files ? targetAt(localX, localY) : 0;
		ClipData clip = event.getClipData();
		final List<Uri> uris = new ArrayList<>();
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				Uri uri = clip.getItemAt(i).getUri();
				if (uri != null)
					uris.add(uri);
			}
		}
		if (dropTarget == 0 || uris.isEmpty()) {
			// exit, don't leave a highlight behind
			setTarget(0, true);
			return false;
		}

		// highlight the drop target; deliver() ends it
		setTarget(dropTarget, true);
		// Clears target without sending 54, so a later EXITED or ENDED sends none; deliver() sends
		// the single 54 after the copy.
		target = 0;
		final Context context = root.getContext();
		final Activity activity = activity(context);
		// hold the drop's read grant until the copy is done
		final DragAndDropPermissions permissions =
			activity != null ? activity.requestDragAndDropPermissions(event) : null;
		final ContentResolver contentResolver = context.getContentResolver();
		final File cacheDir = context.getCacheDir();
		new Thread(() -> {
			String[] paths;
			try {
				paths = copy(contentResolver, uris, cacheDir);
			} finally {
				if (permissions != null)
					permissions.release();
			}
			// back on the view's thread: deliver, then end the highlight
			root.post(() -> deliver(dropTarget, paths, localX, localY));
		}, "nsh-file-drop").start();
		return true;
	}

	private void deliver(int id, String[] paths, float localX, float localY) {
		// Checks again because the node may stop taking drops while the copy runs. With no paths
		// only the leave event is sent.
		if (paths.length > 0 && mounter.takesFileDrops(id))
			mounter.fileDrop(id, Native.FILE_DROP, paths, localX, localY);
		if (mounter.wants(id, Native.FILE_DRAG_LEAVE))
			mounter.event(id, Native.FILE_DRAG_LEAVE);
	}

	/**
	 * Copy each URI to its own folder under the cache — {@code dir/<index>/<name>}
	 * — and return the copies' file URIs in drop order. A folder per file keeps
	 * two dropped files that share a name apart.
	 */
	private static String[] copy(ContentResolver resolver, List<Uri> uris, File cacheDir) {
		List<String> paths = new ArrayList<>();
		// A random folder per drop keeps concurrent drops apart.
		File dir = new File(cacheDir, "nsh-dropped-" + UUID.randomUUID());
		if (!dir.mkdir()) {
			Log.w(TAG, "cannot create the dropped files' cache");
			return new String[0];
		}
		for (int i = 0; i < uris.size(); i++) {
			Uri uri = uris.get(i);
			// Uses no index folder, but i still advances, so the folder numbers follow drop order.
			if ("file".equals(uri.getScheme())) {
				// file URIs pass through as they are
				paths.add(uri.toString());
				continue;
			}
			File folder = new File(dir, Integer.toString(i));
			File file = new File(folder, name(resolver, uri));
			try (InputStream in = resolver.openInputStream(uri)) {
				// The folder is made inside the try, so a failure skips only this file.
				if (!folder.mkdir())
					throw new IOException("cannot create the dropped file's folder");
				PickedPaths.copy(in, file);
				paths.add(Uri.fromFile(file).toString());
			} catch (Exception e) {
				Log.w(TAG, "cannot copy a dropped file", e);
			}
		}
		// A drop that produced no copies leaves no folder behind; if deleting fails, deletion
		// waits for exit.
		if (paths.isEmpty() && !dir.delete())
			dir.deleteOnExit();
		return paths.toArray(new String[0]);
	}

	private static String name(ContentResolver resolver, Uri uri) {
		String name = null;
		try {
			Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
										   null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst())
						name = cursor.getString(0);
				} finally {
					try {
						cursor.close();
					} catch (Exception ignored) {
					}
				}
			}
		} catch (Exception ignored) {
			// no display name: fall back to a generic one below
			name = null;
		}
		// a name that could leave its folder is replaced
		if (name == null || name.isEmpty()
			|| name.equals(".") || name.equals("..")
			|| name.indexOf('/') >= 0 || name.indexOf('\\') >= 0)
			name = "file";
		// Applies when there is no dot or only a leading one. For example, "photo" of type
		// image/jpeg becomes "photo.jpg".
		if (name.lastIndexOf('.') <= 0) {
			String type = resolver.getType(uri);
			String extension = type != null
				? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : null;
			if (extension != null)
				name += "." + extension;
		}
		return name;
	}

	private static Activity activity(Context context) {
		// Unwraps wrappers until an Activity is found, or returns null when the chain ends without
		// one.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity)
				return (Activity)context;
			context = ((ContextWrapper)context).getBaseContext();
		}
		return null;
	}
}
