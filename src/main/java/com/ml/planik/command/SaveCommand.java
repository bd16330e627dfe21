/*
 * Provides a helper that writes an XML element to a stream as deflate-compressed UTF-8 text; the
 * command itself only finishes on press.
 */
package com.ml.planik.command;

import com.baas.tg302.R;
import com.ml.planik.model.XmlElement;
import com.ml.planik.model.Level;
import com.ml.planik.model.Model;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.DeflaterOutputStream;

public final class SaveCommand extends DefaultCommand {

    /**
     * Returns the count reported by model.write, or 0 when the stream is null or writing fails.
     * Closing the writer also finishes the deflater and closes the given stream, both on success
     * and on failure.
     */
    public static long writeCompressed(XmlElement model, OutputStream os) {
        long written = 0;
        if (os != null) {
            BufferedWriter out = null;
            try {
                out = new BufferedWriter(new OutputStreamWriter(new DeflaterOutputStream(os), "UTF-8"));
                written = model.write(out);
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed write reports 0 even if part of the data was already written.
                written = 0;
            	if (out != null) {
            		try {
    					out.close();
    				} catch (IOException e1) {
    					e1.printStackTrace();
    				}
            	}
            }
        }
        return written;
    }


	@Override
    public int getIconRes() {
		return 0;
	}

	@Override
    public boolean onPress(PlanController controller, Model model, Level plan, PlanView view, HitResult[] info) {
		return true;
	}

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public int getTitleRes() {
        return R.string.command_save_tip;
    }
}
