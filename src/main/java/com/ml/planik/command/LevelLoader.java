/*
 * Reads plan XML into a model through SAX handlers that build objects as tags open and finish them
 * as tags close. parseEncoded decodes a string with the platform byte codec, inflates it and
 * applies only the model element's properties. readLevel inflates a stream and loads levels,
 * rooms, walls, furniture, labels, dimensions and markings into an existing model. loadModel
 * parses an uncompressed stream whose first recognised element becomes the returned root, then
 * remaps ids and lets shapes read their extras. The command form base64-decodes its stored string
 * and hands it to readLevel without resetting ids, and the handlers keep the open level, room,
 * part, shape and group stack as fields, so element nesting order decides where each object lands.
 */
package com.ml.planik.command;

import android.util.Base64;
import android.util.Base64InputStream;

import com.ml.planik.model.Boundable;
import com.ml.planik.model.Door;
import com.ml.planik.model.Figure;
import com.ml.planik.model.IdGenerator;
import com.ml.planik.model.Level;
import com.ml.planik.model.Marking;
import com.ml.planik.model.Model;
import com.ml.planik.model.PlanPart;
import com.ml.planik.model.Project;
import com.ml.planik.model.Room;
import com.ml.planik.model.Wall;
import com.ml.planik.model.Wall2;
import com.ml.planik.model.XmlElement;
import com.ml.planik.dimension.Dimension;
import com.ml.planik.furniture.CurveShape;
import com.ml.planik.furniture.ImageSymbol;
import com.ml.planik.furniture.Line;
import com.ml.planik.furniture.PolygonShape;
import com.ml.planik.furniture.Shape;
import com.ml.planik.furniture.SymbolGroup;
import com.ml.planik.label.ItemGroup;
import com.ml.planik.label.StyledLabel;
import com.ml.planik.platform.Platform;
import com.ml.planik.view.PlanView;
import com.ml.planik.view.filter.HitResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Import a level from an encoded XML document.
 */
public final class LevelLoader extends DefaultCommand {

    /**
     * Base64 text of a deflated XML document, decoded in onPress; the no-argument constructor
     * leaves it null.
     */
    private final String encodedLevel;


    public LevelLoader() {
        this(null);
    }

    public LevelLoader(final String encoded) {
        this.encodedLevel = encoded;
    }

    /**
     * Convert model as encoded XML and return the model.
     */
    public static Model parseEncoded(final String encodedModel) {
        // Returned even when parsing throws, so callers get whatever properties were applied
        // before the failure, or none.
        final Model m = new Model(null);
        InflaterInputStream in = null;
        try {
            SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
            in = new InflaterInputStream(new ByteArrayInputStream(Platform.byteCodec.decode(encodedModel)));
            sp.parse(in, new ModelHandler(m));
            in.close();
        } catch (Exception e) {
            // A failure is only printed; the stream is closed here because the success path closes
            // it inside the try.
            e.printStackTrace();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return m;
    }

    /**
     * Read level to existing model.
     */
    public static boolean readLevel(InputStream input, Model model, IdGenerator ids) {
        // Delegates with clearIds true, so the generator is reset before parsing.
        return readLevel(input, model, ids, true);
    }

    /**
     * Read level to existing model, optionally not clearing ids.
     */
    @SuppressWarnings("resource")
    public static boolean readLevel(InputStream input, Model model, IdGenerator ids, boolean clearIds) {
        boolean success = true;
        InflaterInputStream in = null;
        try {
            SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
            in = new InflaterInputStream(input);
            // The reset happens before any element is read, so every id created by this parse
            // starts from the reset state; passing false keeps the generator as it is, as onPress
            // does.
            if (clearIds) {
                ids.reset();
            }
            sp.parse(in, new BaseXmlHandler(model, ids));
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            // False means parsing stopped partway; the model may already hold elements added
            // before the exception.
            success = false;
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return success;
    }

    /**
     * Load plan part as model and return the plan part.
     * @param input
     *            input stream
     * @return the plan part, null if parsing failed.
     */
    public static XmlElement loadModel(InputStream input, final Model model, final IdGenerator ids) {
        // Stays null when parsing or the extras pass throws.
        XmlElement planPart = null;
        try {
            SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
            ModelBuilderHandler handler = new ModelBuilderHandler(model, ids);
            // No inflater here, unlike readLevel, so the stream must hold plain XML.
            sp.parse(input, handler);
            input.close();
            // Initialize from extras
            final Map<Integer, Object> map = ids.remap(handler.elementsById);
            for (final Object o : map.values()) {
                if (o instanceof Shape) {
                    ((Shape)o).readExtras(model.getCurrentLevel(), map);
                }
            }
            planPart = handler.root;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closeable allows a second close with no effect; this also closes the stream when
            // parsing failed before the explicit close.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return planPart;
    }

    /**
     * Handler for loadModel: the first recognised start tag becomes root and is built against the
     * model's current level; every later tag goes through the base handler, so children nest under
     * that root.
     */
    private static final class ModelBuilderHandler extends BaseXmlHandler {

        XmlElement root;

        ModelBuilderHandler(final Model m, final IdGenerator ids) {
            super(m, ids);
            // Set before parsing so shape, group and label roots can use level.furniture and
            // level.labels even when the document has no level element.
            level = m.getCurrentLevel();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            loadAttributes(attributes);

            // Once root is set, every element takes the base path; an unrecognised first tag
            // leaves root null, so the next tag is tried as root instead.
            if (root != null) {
                // Only parse root object
                super.startElement(uri, localName, qName, attributes);
                return;
            }
            if ("level".equals(qName)) {
                root = level = new Level(attrs, model, ids); current = level;
            } else if ("room".equals(qName)) {
                root = room = new Room(attrs, ids, level); current = room;
            } else if ("door".equals(qName)) {
                // A root door gets no owning part, since no wall or edge has been read.
                root = new Door(null, attrs, ids);
            } else if ("symbolgroup".equals(qName)) {
                // Pushed onto symbolGroups so nested shapes use it as parent and the inherited
                // endElement pops it after calling endUpdate.
                final SymbolGroup group = new SymbolGroup(level, level.furniture, attrs, ids);
                symbolGroups.add(group);
                root = group;
            } else if ("shape".equals(qName)) {
                shape = Shape.FurnitureType.parse(level.furniture, attrs, ids);
                // Only plain shapes are registered by id; line, curve and polygon shapes are not,
                // matching the base handler.
                elementsById.put(shape.getId(), shape);
                root = shape;
            } else if ("lineshape".equals(qName)) {
                shape = new Line(level.furniture, attrs, ids);
                root = shape;
            } else if ("curveshape".equals(qName)) {
                shape = new CurveShape(level.furniture, attrs, ids);
                root = shape;
            } else if ("polygonshape".equals(qName)) {
                shape = new PolygonShape(level.furniture, attrs, ids);
                root = shape;
            } else if ("styledLabel".equals(qName)) {
                final ItemGroup scope = level.labels;
                final StyledLabel lbl = new StyledLabel(scope, attrs, ids);
                // A blank label is still returned as root but is not added to the level's label
                // group.
                if (!lbl.isBlank()) {
                    scope.getLabels().add(lbl);
                }
                root = lbl;
            }
        }
    }

    /**
     * Handler for readLevel: builds model objects in document order, keeping the open level, room,
     * wall or edge, shape and symbol-group stack as fields that later tags attach to and that
     * endElement unwinds.
     */
    private static class BaseXmlHandler extends DefaultHandler {

        /**
         * Stack of open symbol groups; the top one is the parent for nested shapes and groups.
         */
        protected final List<SymbolGroup> symbolGroups = new ArrayList<>();
        /**
         * Plain shapes keyed by their parsed id; handed to model.resolveLevels when the model
         * element closes, and to ids.remap in loadModel.
         */
        protected final Map<Integer, Object> elementsById = new HashMap<>();

        private final Project project;
        protected final Model model;
        protected final IdGenerator ids;
        /**
         * Cleared and refilled at each start tag, so it only holds the attributes of the element
         * being started.
         */
        protected final Map<String, String> attrs = new HashMap<>();
        protected Wall2 edge;
        protected Shape shape;
        protected Level level;
        protected Room room;
        /**
         * Owner for marking elements: the level, then the open room, then a wall or edge while one
         * is open, falling back to the room when that wall or edge closes.
         */
        protected Boundable current;
        /**
         * Last valid wall or edge started; doors attach to it, so a door inside a skipped invalid
         * wall goes to the previous part.
         */
        protected PlanPart part;

        BaseXmlHandler(Model m, IdGenerator ids) {
            this(null, m, ids);
        }

        private BaseXmlHandler(Project p, Model m, IdGenerator ids) {
            super();
            this.project = p;
            this.model = m;
            this.ids = ids;
        }

        private Figure parentFigure() {
            if (symbolGroups.isEmpty()) {
                // Outside any group a shape belongs to the open room, else to the level's
                // furniture; this needs level set by an earlier level or room tag.
                return room == null ? level.furniture : room;
            }
            return symbolGroups.get(symbolGroups.size() - 1);
        }

        /**
         * Load attributes from SAX attributes to map.
         *
         * @param attributes input
         */
        protected void loadAttributes(Attributes attributes) {
            attrs.clear();
            for (int i = 0; i < attributes.getLength(); i++) {
                attrs.put(attributes.getQName(i), attributes.getValue(i));
            }
        }

        /**
         * Resolving every external entity to empty content keeps the parser from reading outside
         * files or URLs.
         */
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // Never load external entities
            return new InputSource(new StringReader(""));
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if ("room".equals(qName)) {
                // Corners are rebuilt from the walls and edges read inside the room; a room with
                // fewer than three corners is dropped rather than added to the level.
                room.rebuildCorners();
                if (room.corners.size() > 2) {
                    level.addRoom(room);
                }
                room = null;
                current = level;
            } else if ("shape".equals(qName)
                    || "lineshape".equals(qName)
                    || "polygonshape".equals(qName)
                    || "curveshape".equals(qName)) {
                // Only an image shape with no open group and no open room qualifies; images nested
                // in a group or room stay ordinary shapes.
                if (shape instanceof ImageSymbol && symbolGroups.isEmpty() && room == null) {
                    // the level's own image is its background (see BackgroundImageCommand)
                    level.items.background = (ImageSymbol) shape;
                }
                // Cleared so a later styledLabel falls back to the room or level instead of this
                // shape.
                shape = null;
            } else if ("symbolgroup".equals(qName)) {
                // Pops the group pushed by the matching start tag, after endUpdate runs on it.
                final SymbolGroup group = symbolGroups.get(symbolGroups.size() - 1);
                group.endUpdate();
                symbolGroups.remove(symbolGroups.size() - 1);
            } else if ("model".equals(qName)) {
                // Runs once the whole model is read, so every registered shape is available to
                // resolveLevels.
                model.resolveLevels(elementsById);
            } else if ("wall".equals(qName) || "edge".equals(qName)) {
                current = room;
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            loadAttributes(attributes);

            if ("model".equals(qName)) {
                model.snapEnabled = false;
                model.loadProperties(attrs);
            } else if ("level".equals(qName)) {
                level = new Level(attrs, model, ids);
                model.addLevel(level, false);
                current = level;
            } else if ("room".equals(qName)) {
                if (level == null) {
                    // No level element seen yet: create a default one
                    level = new Level(0, "Ground floor", model);
                    model.addLevel(level, true);
                }
                room = new Room(attrs, ids, level);
                current = room;
            } else if ("edge".equals(qName)) {
                // Unlike walls, edges are added without a validity check and always become the
                // part and the current owner.
                part = edge = new Wall2(room, attrs, ids);
                current = edge;
                room.addEdge(edge);
            } else if ("door".equals(qName)) {
                final Door door = new Door(part, attrs, ids);
                part.getItemIndex().add(door, part);
            } else if ("symbolgroup".equals(qName)) {
                symbolGroups.add(new SymbolGroup(level, parentFigure(), attrs, ids));
            } else if ("shape".equals(qName)) {
                shape = Shape.FurnitureType.parse(parentFigure(), attrs, ids);
                elementsById.put(shape.getId(), shape);
            } else if ("lineshape".equals(qName)) {
                shape = new Line(parentFigure(), attrs, ids);
            } else if ("curveshape".equals(qName)) {
                shape = new CurveShape(parentFigure(), attrs, ids);
            } else if ("polygonshape".equals(qName)) {
                shape = new PolygonShape(parentFigure(), attrs, ids);
            } else if ("wall".equals(qName)) {
                // An invalid wall is constructed but not added, and part and current keep their
                // previous values, so its children attach elsewhere.
                final Wall wall = new Wall(room, attrs, ids);
                // Omit invalid walls
                if (!wall.isInvalid()) {
                    room.addWall(wall);
                    part = wall; current = wall;
                }
            } else if ("styledLabel".equals(qName)) {
                // Scope is the innermost open holder: a shape, then a room, then the level's label
                // group; shape is cleared at its end tag, so only labels nested inside a shape use
                // it.
                ItemGroup scope = shape;
                if (scope == null) {
                    scope = room;
                }
                if (scope == null) {
                    scope = level.labels;
                }
                final StyledLabel lbl = new StyledLabel(scope, attrs, ids);
                if (!lbl.isBlank()) {
                    scope.getLabels().add(lbl);
                }
            } else if ("dim".equals(qName)) {
                // Dimensions always go to the level, whatever element encloses them.
                level.dimensions.add(new Dimension(attrs, ids, model, level));
            } else if ("marking".equals(qName)) {
                // current must already be set, so a marking needs an enclosing level, room, wall
                // or edge; empty markings are dropped.
                final Marking marking = new Marking(attrs, ids, current);
                if (!marking.isEmpty2()) {
                    current.collectPieces(true).add(marking);
                }
            }
        }
    }

    /**
     * Reads only the model element's properties; every other element is ignored.
     */
    private static class ModelHandler extends DefaultHandler {

        private final Model model;

        private ModelHandler(Model model) {
            super();
            this.model = model;
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // Never load external entities
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // A fresh map per element, unlike the shared map in BaseXmlHandler.
            final Map<String, String> attrs = new HashMap<>();
            for (int i = 0; i < attributes.getLength(); i++) {
                attrs.put(attributes.getQName(i), attributes.getValue(i));
            }

            if ("model".equals(qName)) {
                model.snapEnabled = false;
                model.loadProperties(attrs);
            }
        }
    }

    @Override
    public boolean onPress(final PlanController controller, final Model model, final Level level, final PlanView planView, HitResult[] selection) {
        // Read the encoded level into the model
        readLevel(new Base64InputStream(new ByteArrayInputStream(encodedLevel.getBytes()), Base64.NO_WRAP),
                model,
                IdGenerator.DEFAULT,
                false);
        // The view is refreshed whatever readLevel returns.
        planView.refresh(true);
        return true;
    }
}
