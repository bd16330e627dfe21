/*
 * Loads and saves a floor plan through one of three storage kinds, chosen by fromIntent from the
 * flags in the starting Intent: a plan file from an outside request (PolygonProject), a plan file
 * given by the caller (CabProject), or a database row found by id (IdProject). Both file kinds
 * share FileProject. It can write a container that puts each level's background image in front of
 * the compressed plan. Its readers skip that prefix, or unpack it into the image folder. The
 * database kind keeps one static copy of the data it last wrote, shared by all instances, so
 * opening the same project again within a second skips the database.
 */
package com.ml.planik.android.activity.plan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.ml.planik.GeometryUtils;
import com.ml.planik.StreamUtils;
import com.ml.planik.android.BitmapUtils;
import com.ml.planik.android.PlanDatabase;
import com.ml.planik.android.export.ExportHelper;
import com.ml.planik.command.PlanController;
import com.ml.planik.command.SaveCommand;
import com.ml.planik.furniture.ImageSymbol;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.model.Project;
import com.ml.planik.platform.Platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * How to load and save project.
 */
public abstract class ProjectSource implements PlanController.Persister {

	/** @return whether file was not saved yet. */
	public abstract boolean isNew();

	/** Writes the project reference into intent. */
	public abstract Intent writeToIntent(Intent intent);

	/** Opens the stored plan data. */
	public abstract InputStream openStream();

	/** Sets the activity result pointing to this project. */
	public abstract void returnToActivity(Activity activity);

	/**
	 * Implementations either do nothing or, in PolygonProject, start importing the background
	 * image named in the intent.
	 */
	public abstract void applyToPlan(PlanMieszkaniaActivity planMieszkaniaActivity);

	/** Notifies about loaded plan. */
	public abstract void onPlanLoaded(Model plan);

	/**
	 * Saves serialized plan persistently in the form of a compressed model
	 * itself, or a file container.
	 * 
	 * @return error or null
	 */
	public abstract String writePlan(Model model);

	/**
	 * @return whether the project is stored in a file.
	 */
	public boolean isFileBacked() {
		// Only FileProject overrides this to true.
		return false;
	}
	/**
	 * True by default; PolygonProject and CabProject override it to false.
	 */
	public boolean isPersistent() {
		return true;
	}

	/**
	 * The polygon flag is tested before the cab flag, so an intent with both yields a
	 * PolygonProject. A null intent or one with neither flag yields an IdProject.
	 */
	public static ProjectSource fromIntent(Intent intent, Context context) {
		if (intent == null) {
			return new IdProject(-1, context);
		}
		else if (PolygonProject.isPolygon(intent)) {
			return new PolygonProject(intent);
		}
		else if (CabProject.isCab(intent)) {
			return new CabProject(intent);
		}
		else {
				// A missing "projectId" extra gives -1, which IdProject.isNew treats as a plan not
				// saved yet.
				return new IdProject(intent.getLongExtra("projectId", -1), context);
		}
	}

	/**
	 * Project stored in a file, with attached images in front of the plan data.
	 */
    public static abstract class FileProject extends ProjectSource {

		/**
		 * Returns how many bytes of attached images come before the plan data: 3 marker bytes, a
		 * version int and a count int, then per image a short name length, the name, an int length
		 * and the image bytes. For example, one image named "a.png" (5 bytes) of 100 bytes gives
		 * 3+4+4 + 2+5+4+100 = 122.
		 */
		public static int readDataOffset(String path) {
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(path));
				byte[] separator = new byte[3];
				// A file shorter than the marker, or one without it, is plain plan data, so
				// reading starts at 0.
				if (in.read(separator) != separator.length) {
					return 0;
				}

				if (separator[0] != 'f' || separator[1] != 'p' || separator[2] != 'c') {
					return 0;
				}

				// The version is read only to move past it; this method does not check it.
				in.readInt(); // data version
				int num = in.readInt();
				int skipSum = 3 + 4 + 4;

				for (int i = 0; i < num; i++) {
					int nameLen = in.readShort();
					skipSum += 2;
					in.skipBytes(nameLen);

					int len = in.readInt();
					in.skipBytes(len);

					skipSum += nameLen + 4 + len;
				}
				return skipSum;
			} catch (IOException e) {
				// A read error also gives 0, so the caller reads from the start of the file.
				return 0;
			}
			finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
        @Override
        public InputStream openStream() {
            try {
            	FileInputStream fileInputStream = new FileInputStream(getFilePath());
            	int skipLen = readDataOffset(getFilePath());
            	if (skipLen > 0) {
            		fileInputStream.skip(skipLen);
            	}
				return fileInputStream;
			} catch (IOException e) {
				e.printStackTrace();
			}
            // If the file cannot be opened, callers get an empty stream instead of an exception.
            return new ByteArrayInputStream(new byte[0]);
        }

        /**
         * Replaces the whole file with the given bytes, so any attachment prefix is overwritten
         * too.
         */
        @Override
        public void saveContent(String model, byte[] content) {
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(getFilePath());
                outputStream.write(content);
                outputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
            	if (outputStream != null) {
            		try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
            	}
            }
        }

        @Override
        public String writePlan(Model model) {
            try {
            	List<File> imageFiles = new ArrayList<File>();
            	for (Level level : model.getLevels()) {
            		ImageSymbol image = level.items.background;
            		if (image != null) {
                		File file = new File(BitmapUtils.getImagePath(image.getImageName()));
                		// Only existing, regular, non-empty image files are attached; the others
                		// are left out without an error.
                		if (file.exists() && file.isFile() && file.length() > 0) {
                			imageFiles.add(file);
                		}
            		}
            	}
    			DataOutputStream out = new DataOutputStream(new FileOutputStream(getFilePath()));
    			try {
    			// With no images there is no header, and readDataOffset then returns 0 for this
    			// file.
    			if (!imageFiles.isEmpty()) {
    				out.writeByte('f');
    				out.writeByte('p');
    				out.writeByte('c');
    				out.writeInt(0); // data version
    				out.writeInt(imageFiles.size());
    				for (File file : imageFiles) {
    					// The name length is stored as a short and the image length as an int;
    					// unpackAttachments and readDataOffset read them back in the same order.
    					byte[] nameBytes = file.getName().getBytes("UTF8");
    					out.writeShort(nameBytes.length);
    					out.write(nameBytes);
    					out.writeInt((int) file.length());
    	            	FileInputStream inputStream = new FileInputStream(file);
						try {
							StreamUtils.copy(inputStream, out);
							out.flush();
						} finally {
							inputStream.close();
						}
    				}
    			}
    			// The plan data always comes last, directly after the last image, which is where
    			// openStream begins reading.
    			SaveCommand.writeCompressed(model, out);
    			} finally {
    				out.close();
    			}
            } catch (IOException e) {
                e.printStackTrace();
                return e.getMessage();
            }
            return null;
        }

		@Override
		public boolean isNew() {
			// A blank path means no file has been chosen yet.
			return GeometryUtils.isBlank(getFilePath());
		}

		@Override
		public boolean isFileBacked() {
			return true;
		}

		/**
		 * @return path of the project file.
		 */
		public abstract String getFilePath();
		
		@Override
		public String getKey() {
			return getFilePath();
		}

        /** Extracts the images stored in front of the plan data into the image folder. */
		public boolean unpackAttachments() {
			if (isNew()) {
				return true;
			}

			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(getFilePath()));
				byte[] separator = new byte[3];
				if (in.read(separator) != separator.length) {
					return false;
				}

				if (separator[0] != 'f' || separator[1] != 'p' || separator[2] != 'c') {
					return false;
				}

				// Only version 0 is unpacked; any other version falls through to the final return
				// true.
				if (in.readInt() == 0) { // data version
					int num = in.readInt();
					for (int i = 0; i < num; i++) {
						int nameLen = in.readShort();
						byte[] name = new byte[nameLen];
						in.read(name);
						int len = in.readInt();
						String fileName = new String(name);
						File file = new File(BitmapUtils.getImagePath(fileName));
						// An entry is skipped when its name has folder parts or is empty, or when
						// a file of that name and the same length already exists in the image
						// folder. Otherwise it is written there.
						if (!isPlainFileName(fileName) || (file.exists() && file.length() == len)) {
							in.skipBytes(len);
						}
						else {
							FileOutputStream out = new FileOutputStream(file);
							try {
								// Copies exactly len bytes, so the stream stays lined up on the
								// next entry.
								StreamUtils.copyLimited(in, out, len);
								out.flush();
							} finally {
								out.close();
							}
						}
					}
					// Called once all entries have been handled, after any new image files were
					// written.
					Project.trimCache();
					return false;
				}
			} catch (IOException e) {
				return true;
			}
			finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return true;

		}

		/**
		 * @return whether the file is a container of a newer data version than unpackAttachments
		 *         reads (only version 0 is known).
		 */
		public boolean isOutdated() {
			// True only for a file that has the "fpc" marker and a version greater than 0. Files
			// without the marker, and read errors, give false.
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(getFilePath()));
				byte[] separator = new byte[3];
				return in.read(separator) == separator.length && separator[0] == 'f' && separator[1] == 'p'
						&& separator[2] == 'c' && in.readInt() > 0;
			} catch (IOException e) {
				return false;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/** @return whether the file cannot be read by this version; same test as isOutdated. */
		public boolean isUnsupported() {
			return isOutdated();
		}

		/** @return whether the name is a single file name without any folder part. */
		private static boolean isPlainFileName(String name) {
			// Rejects empty names, "." and "..", and any name containing '/', '\\', a NUL
			// character or the platform separator. For example "a.png" passes, while "../a.png"
			// and "x/a.png" do not.
			return name.length() > 0 && !".".equals(name) && !"..".equals(name)
					&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
					&& name.indexOf(File.separatorChar) < 0;
		}
	}

	/**
	 * File project built from a request intent: the path starts as a folder, and appendFileName or
	 * createTempFile turns it into a file path.
	 */
	public static class PolygonProject extends FileProject {

        private final String requestId;
        
        private final String taskId;

		/**
		 * A folder until appendFileName runs, then the full project file path.
		 */
		private String path;
		/**
		 * Image path to import as the background. It is set from the intent and cleared once the
		 * loaded plan already has a background.
		 */
		private String background;

        public PolygonProject(Intent intent) {
        	path = intent.getStringExtra("path");
            requestId = intent.getStringExtra("requestId");
            taskId = intent.getStringExtra("taskId");
			background = intent.getStringExtra("background");
        }

        /**
         * This constructor leaves background null, so applyToPlan does not import anything.
         */
        public PolygonProject(String path, String requestId, String taskId) {
			this.path = path;
			this.requestId = requestId;
			this.taskId = taskId;
		}

        static boolean isPolygon(Intent startIntent) {
            return startIntent.getBooleanExtra("polygon", false);
        }

        /**
         * Builds "request_<requestId>_task_<taskId>_<yyyyMMddHHmmss>." ending in a dot; a blank
         * taskId leaves "_task__". appendFileName adds the extension.
         */
        private String buildFileName() {
            StringBuilder builder = new StringBuilder();
            builder.append("request_").append(requestId);

            builder.append("_task_");

            if (!GeometryUtils.isBlank(taskId)) {
                builder.append(taskId);
            }

            builder.append('_');

            // Locale.ENGLISH keeps the timestamp digits the same whatever the device locale is.
            builder.append(new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date()));
            builder.append('.');
            
            return builder.toString();
        }

		@Override
		public Intent writeToIntent(Intent intent) {
			intent.putExtra("path", path);
			intent.putExtra("requestId", requestId);
			intent.putExtra("taskId", taskId);
			intent.putExtra("background", background);
			intent.putExtra("polygon", true);
			return intent;
		}

        /**
         * Returns path, requestId and taskId to the caller; background and the polygon flag are
         * not included in the result.
         */
        @Override
        public void returnToActivity(Activity activity) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("path", path);
            resultIntent.putExtra("requestId", requestId);
            resultIntent.putExtra("taskId", taskId);
            activity.setResult(Activity.RESULT_OK, resultIntent);
        }

        @Override
        public void applyToPlan(PlanMieszkaniaActivity activity) {
            if (!GeometryUtils.isBlank(background)) { // imports the background image
                new ImportImageTask(null, activity)
                        .execute(background);
            }
        }
        
		@Override
		public void onPlanLoaded(Model plan) {
			// When the current level already has a background image, background is cleared so a
			// later applyToPlan does not import it again.
			if (plan.getCurrentLevel().items.background == null) {
				return;
			}
			// the plan already has a background image
			background = null;
		}

        @Override
        public boolean isPersistent() {
            return false;
        }

		/**
		 * Adds a separator if needed, then the generated name and "fpb". For example, folder "/d"
		 * becomes "/d/request_7_task_3_<timestamp>.fpb". Each call appends again, so it must run
		 * only once on a folder path.
		 */
		public void appendFileName() {
			if (path.charAt(path.length() - 1) != File.separatorChar) {
                path += File.separatorChar;
            }
            path += buildFileName() + "fpb";
		}

		/** Turns the folder path into a new project file path in that folder. */
		public void createTempFile() {
			appendFileName();
		}

		/**
		 * Keeps the trailing dot: "/d/x.fpb" gives "/d/x.", unlike CabProject.getBaseName.
		 */
		public String getBaseName() {
			return path.substring(0, path.lastIndexOf('.') + 1);
		}

		@Override
		public String getFilePath() {
			return path;
		}

    }

    /**
     * Project stored in a file given by the calling activity.
     */
    public static class CabProject extends FileProject {

        private String filePath;

		/**
		 * The file path comes from the "ProjectFile" extra and may be null until createTempFile
		 * runs.
		 */
		public CabProject(Intent startIntent) {
			this.filePath = startIntent.getStringExtra("ProjectFile");
        }

        static boolean isCab(Intent startIntent) {
            return startIntent.getBooleanExtra("cab", false);
        }

        @Override
        public Intent writeToIntent(Intent intent) {
            intent.putExtra("ProjectFile", filePath);
            intent.putExtra("cab", true);
            return intent;
        }

        @Override
        public void returnToActivity(Activity activity) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("ProjectFile", filePath);
            activity.setResult(Activity.RESULT_OK, resultIntent);
        }

        @Override
        public void applyToPlan(PlanMieszkaniaActivity activity) {
            // No-op
        }
        
        @Override
        public void onPlanLoaded(Model plan) {
            // No-op
        }

        @Override
        public boolean isPersistent() {
            return false;
        }

		/** Creates a new file path in the export folder. */
		public void createTempFile() {
			StringBuilder builder = new StringBuilder();
			builder.append("cab").append(new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date()))
					.append(".fpb");
			filePath = new File(ExportHelper.getExportDir(), builder.toString()).getAbsolutePath();
		}
		
		/**
		 * Drops the dot: "/d/x.fpb" gives "/d/x".
		 */
		public String getBaseName() {
			return filePath.substring(0, filePath.lastIndexOf('.'));
		}
		
		@Override
		public String getFilePath() {
			return filePath;
		}

    }

	/**
	 * Project stored in the database, identified by its id.
	 */
	public static class IdProject extends ProjectSource {

        /**
         * Static, so the last write by any IdProject can serve the next openStream of the same id.
         */
        private static long cachedId;
        private static long cachedTime;
        private static String cachedData;

        private final long projectId;
        private PlanDatabase store;

        public IdProject(long projectId, Context context) {
            this.projectId = projectId;
            store = context != null ? PlanDatabase.getInstance(context) : null;
        }

        @Override
        public Intent writeToIntent(Intent intent) {
            intent.putExtra("projectId", projectId);
            return intent;
        }

        /**
         * Uses the cache only for the same id within 1000 ms of the write. For example, with a
         * write at 5000 ms, a read at 5800 uses the cache, while a read at 6000 meets cachedTime
         * <= 5000 and goes to the database. A miss also clears the cache.
         */
        @Override
        public InputStream openStream() {
            // reuses the data written to the database within the last second
            if (cachedId != projectId || cachedTime <= System.currentTimeMillis() - 1000 || cachedData == null) {
                cachedData = null;
                cachedId = 0;
                cachedTime = 0;

                store.open();
                // The database holds the plan as Base64 text, which is decoded back to the
                // compressed bytes.
                return new ByteArrayInputStream(Base64.decode(store.getPlanModel(projectId), Base64.DEFAULT));
            }
            else {
                return new ByteArrayInputStream(Base64.decode(cachedData, Base64.DEFAULT));
            }
        }

        @Override
        public void returnToActivity(Activity activity) {
            // No-op
        }

        @Override
        public void applyToPlan(PlanMieszkaniaActivity activity) {
            // No-op
        }
        
        @Override
        public void onPlanLoaded(Model plan) {
            // The plan title is read from the database summary here, and the session is ended
            // afterwards.
            plan.hashString(store.getPlanSummary(projectId).title);
            store.endSession();
        }

		@Override
		public void saveContent(String model, byte[] content) {
            store.openDatabase();
            store.updatePlan(projectId, model, Platform.byteCodec.encode(content));
            store.endSession();
		}

        @Override
        public String writePlan(Model model) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
            SaveCommand.writeCompressed(model, new Base64OutputStream(baos, Base64.DEFAULT
						| Base64.NO_WRAP));

            try {
                // Base64 output is pure ASCII, so this conversion loses nothing.
                String data = baos.toString("US-ASCII");

                store.openDatabase();
                String response = store.updatePlan(projectId, model.getTitle(), data);
                store.endSession();

                // store in cache
                cachedId = projectId;
                cachedTime = System.currentTimeMillis();
                cachedData = data;
                return response;
            } catch (UnsupportedEncodingException ignored) {
                return "Unsupported US-ASCII during update";
            }
        }

		@Override
		public boolean isNew() {
			// Ids below 0, such as the -1 default from fromIntent, mean no database row exists
			// yet.
			return projectId < 0;
		}
		@Override
		public String getKey() {
			return String.valueOf(projectId);
		}

    }

}
