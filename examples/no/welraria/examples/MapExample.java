/*
 * Ties a Swing component to the map library as its drawing window and drives a GisDisplay from
 * user input. main builds the display, one theme and three layers, shows the frame, then adds a
 * DisplaySetting centred at 10.75, 59.92 and attaches listeners that turn mouse and key events
 * into pan, zoom, select, undo and redo calls on the theme's current setting. Images stored
 * through setCanvasImage are shown by paintComponent, and getCopyOfCanvas supplies fresh white
 * images. A 200 ms Swing timer redraws the setting when it reports an update.
 */
package no.welraria.examples;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import no.welraria.geo.projection.GeoBox;
import no.welraria.geo.projection.MapBox;
import no.welraria.giscore.CircleEditModel;
import no.welraria.giscore.CommonModel;
import no.welraria.giscore.DisplaySetting;
import no.welraria.giscore.DisplayTheme;
import no.welraria.giscore.DisplayWindowIF;
import no.welraria.giscore.GisCircle;
import no.welraria.giscore.GisDisplay;
import no.welraria.giscore.GisLayer;
import no.welraria.giscore.GisLeaf;
import no.welraria.giscore.GisNode;
import no.welraria.giscore.GisNodeModel;
import no.welraria.giscore.MapSheet;
import no.welraria.giscore.SimpleMapSearch;
import no.welraria.giscore.URL_GIS_Image;
import no.welraria.giscore.layer.MultiPointLayer;
import no.welraria.giscore.util.VectorDataIO;

/**
 * The part a map client plays: a window for the map library to draw in, a display with one
 * theme and three layers (raster sheets found by SimpleMapSearch, vector data read by
 * VectorDataIO, and a circle), panned and zoomed with mouse and keys: drag pans, the wheel or
 * +/- zooms, arrows pan, a click selects, u undoes and r redoes. The data lie in examples/data;
 * serve them first:
 * <pre>
 * (cd examples/data &amp;&amp; python3 -m http.server 8765) &amp;
 * java -cp "target/classes:target/lib/*" no.welraria.examples.MapExample [http://localhost:8765/]
 * </pre>
 */
public class MapExample extends JComponent implements DisplayWindowIF {

	/**
	 * Last image given to setCanvasImage, null until then; the synchronized getter lets
	 * paintComponent see a store made on another thread.
	 */
	private BufferedImage canvas;
	private boolean locked = false;
	private Cursor oldCursor = null;
	/**
	 * Pointer position at the last press; mouseReleased measures the drag from it.
	 */
	private int dragX, dragY;

	public static void main(String[] args) throws Exception {
		final String base = (args.length > 0) ? args[0] : "http://localhost:8765/";
		final GisDisplay display = new GisDisplay();
		final MapExample win = new MapExample();
		display.addDispWindow(win);
		final DisplayTheme theme = new DisplayTheme(display, "Eksempel");
		display.addDispTheme(theme);

		SimpleMapSearch search = new SimpleMapSearch(new URL(base + "metaindex.txt"), "Landkart");
		theme.addLocalLayer(new RasterLayer(), win);
		MultiPointLayer vector = new MultiPointLayer(null, "Vektordata", base + "example.xml");
		GisNode node = new GisNode("oslo", 1);
		// Closed in finally even if reading the vector data throws.
		InputStream in = new URL(base + "vector.dat").openStream();
		try {
			VectorDataIO.readGisLeaves(new DataInputStream(in), node, vector.getPresentationMapper());
		} finally {
			in.close();
		}
		vector.addObject(node);
		theme.addLocalLayer(vector, win);
		MultiPointLayer circles = new MultiPointLayer(null, "Sirkel", base + "example.xml");
		// The circle is centred on the same 10.75, 59.92 as the starting view, with a separate
		// CircleModel for each model argument.
		circles.addObject(new GisCircle(circles.getPresentationMapper().makeObjectAttribute(
				"area.sirkel"), "Søkeområde", 1, 10.75, 59.92, 1500.0, new CircleModel(),
				new CircleModel(), false, null, true));
		theme.addLocalLayer(circles, win);

		JFrame frame = new JFrame("SARA kart");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(win, BorderLayout.CENTER);
		frame.setSize(800, 600);
		frame.setVisible(true);
		win.requestFocusInWindow();
		// The view is made once the window has its size.
		final DisplaySetting view = new DisplaySetting(search, "Oslo", win, theme, 10.75, 59.92,
				50000.0);
		theme.addDispSet(view);
		// Attached only after the setting is added, because every listener calls getCurrentDispSet
		// without a null check.
		win.listen(theme);
		// Redraws when objects or their presentation have changed.
		new Timer(200, e -> {
			DisplaySetting ds = theme.getCurrentDispSet(win);
			if (ds != null && ds.isUpdated()) {
				ds.redrawLayers();
			}
		}).start();
	}

	private void listen(final DisplayTheme theme) {
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				theme.resize(MapExample.this);
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				dragX = e.getX();
				dragY = e.getY();
			}

			public void mouseReleased(MouseEvent e) {
				int dx = e.getX() - dragX;
				int dy = e.getY() - dragY;
				// A move of more than 3 pixels, counted as |dx|+|dy|, is a drag: a press at
				// (100,100) and release at (130,90) give 30+10=40 and panPixel(-30, 10); smaller
				// moves do not pan.
				if (Math.abs(dx) + Math.abs(dy) > 3) {
					theme.getCurrentDispSet(MapExample.this).panPixel(-dx, -dy);
				}
			}

			public void mouseClicked(MouseEvent e) {
				theme.getCurrentDispSet(MapExample.this).selectPoint(1, e.getX(), e.getY());
			}
		});
		addMouseWheelListener(e -> {
			DisplaySetting ds = theme.getCurrentDispSet(MapExample.this);
			// Negative rotation zooms in; positive and zero both zoom out, one call per event.
			if (e.getWheelRotation() < 0) {
				ds.zoomIn();
			} else {
				ds.zoomOut();
			}
		});
		setFocusable(true);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				DisplaySetting ds = theme.getCurrentDispSet(MapExample.this);
				// Arrows give direction codes 5, 1, 3 and 7 with 100; main and keypad plus/minus
				// both zoom, and undo and redo run only when the setting reports something to undo
				// or redo.
				switch (e.getKeyCode()) {
				case KeyEvent.VK_UP: ds.panDirection(5, 100); break;
				case KeyEvent.VK_DOWN: ds.panDirection(1, 100); break;
				case KeyEvent.VK_LEFT: ds.panDirection(3, 100); break;
				case KeyEvent.VK_RIGHT: ds.panDirection(7, 100); break;
				case KeyEvent.VK_PLUS: case KeyEvent.VK_ADD: ds.zoomIn(); break;
				case KeyEvent.VK_MINUS: case KeyEvent.VK_SUBTRACT: ds.zoomOut(); break;
				case KeyEvent.VK_U: if (ds.canUndo()) { ds.undo(); } break;
				case KeyEvent.VK_R: if (ds.canRedo()) { ds.redo(); } break;
				default: break;
				}
			}
		});
	}

	// DisplayWindowIF

	public void setGisDisplay(GisDisplay aGisDisplay) {
	}

	public int getmWidth() {
		return getWidth();
	}

	public int getmHeight() {
		return getHeight();
	}

	public int getDpi() {
		return 96;
	}

	public double getPixelPrMeter() {
		// Derived from getDpi, so the fixed 96 sets both values.
		return MapSheet.dpiToPixPrMeter(getDpi());
	}

	public boolean isDetail() {
		return true;
	}

	/** A blank image of the window's size; the layers draw all of the map each time. */
	public BufferedImage getCopyOfCanvas() {
		// Null before the component has a size, since a BufferedImage cannot have zero width or
		// height; otherwise each call makes a new image.
		if (getWidth() <= 0 || getHeight() <= 0) {
			return null;
		}
		BufferedImage img = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.dispose();
		return img;
	}

	public synchronized void setCanvasImage(BufferedImage anImage) {
		canvas = anImage;
	}

	public synchronized BufferedImage getCanvasImage() {
		return canvas;
	}

	protected void paintComponent(Graphics g) {
		BufferedImage img = getCanvasImage();
		if (img != null) {
			g.drawImage(img, 0, 0, null);
		}
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLock(boolean aLock) {
		locked = aLock;
	}

	public void setCursor(Cursor aCursor) {
		// Only one earlier cursor is kept: after two setCursor calls in a row, resetCursor
		// restores the first replacement, not the original.
		oldCursor = getCursor();
		super.setCursor(aCursor);
	}

	public void resetCursor() {
		super.setCursor(oldCursor);
	}

	/**
	 * Shows the images of the sheet in use that cover the view; images already fetched are
	 * kept while they stay in view.
	 */
	static class RasterLayer extends GisLayer {
		/**
		 * Keyed by window, so each window has its own sheet and its own tree of images.
		 */
		private Map<DisplayWindowIF, MapSheet> sheets = new HashMap<DisplayWindowIF, MapSheet>();
		private Map<DisplayWindowIF, GisNode> roots = new HashMap<DisplayWindowIF, GisNode>();

		RasterLayer() {
			super(null, "Kart", 5, null);
		}

		public GisNodeModel getRootNode(DisplayWindowIF aWinId) {
			return roots.get(aWinId);
		}

		public void setMapSheet(DisplayWindowIF aWinId, MapSheet aMapSheet) {
			sheets.put(aWinId, aMapSheet);
		}

		protected void updateTree(DisplayWindowIF aWinId, MapBox aMapRegion, GeoBox aGeoRegion,
				double aInvScale) {
			// A window's root node is made on its first update and kept; getRootNode returns null
			// before then.
			GisNode root = roots.get(aWinId);
			if (root == null) {
				root = new GisNode("kart", 2);
				roots.put(aWinId, root);
			}
			List<String> wanted = new ArrayList<String>();
			MapSheet sheet = sheets.get(aWinId);
			URL_GIS_Image[] images = null;
			try {
				// With no sheet for the window, or a bad URL, images stays null and wanted stays
				// empty, so every image is removed from the tree.
				images = (sheet == null) ? null : sheet.getRasterURL(aMapRegion);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			if (images != null) {
				for (URL_GIS_Image im : images) {
					wanted.add(im.getURL().toString());
				}
			}
			// Copied out first so the tree is not changed while its own iterator runs.
			List<CommonModel> old = new ArrayList<CommonModel>();
			for (Iterator<CommonModel> it = root.listObjects(); it.hasNext();) {
				old.add(it.next());
			}
			// Each kept object is struck from wanted, matched by toString against the URL text, so
			// only new URLs remain; with tree A, B and wanted B, C, A is removed, B kept and C
			// added.
			for (CommonModel cm : old) {
				if (!wanted.remove(cm.toString())) {
					root.removeObject(cm);
				}
			}
			if (images != null) {
				for (URL_GIS_Image im : images) {
					if (wanted.contains(im.getURL().toString())) {
						root.addObject(im);
					}
				}
			}
		}
	}

	/** Circles are selected and moved by taking a changed copy in their place. */
	static class CircleModel implements CircleEditModel {
		public void setCircleData(GisCircle aCircle, double aCx, double aCy, double aRadius) {
			aCircle.changeCoordinates(aCx, aCy, aRadius);
		}

		/**
		 * Throws ClassCastException for a leaf that is not a GisCircle.
		 */
		public void setSelected(GisLeaf aLeaf, boolean select) {
			((GisCircle) aLeaf).changeSelection(select);
		}

		public void delete(GisLeaf aLeaf) {
			aLeaf.deleteObject();
		}
	}
}
