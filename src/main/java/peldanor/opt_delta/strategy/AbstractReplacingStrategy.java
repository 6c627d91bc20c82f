package peldanor.opt_delta.strategy;

import peldanor.opt_delta.SimpleConfiguration;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Diese abstrakte Klasse stellt einen General-Purpose-Verdränger dar.
 * 
 */
public abstract class AbstractReplacingStrategy {

    /** Sollen Samples oder alle Werte reingenommen werden. */
    private static final boolean USE_SAMPLES = false;

    /** Liste der gecachten Konfigurationen. */
    protected LinkedList<SimpleConfiguration> configurations = new LinkedList<SimpleConfiguration>();

    /** Die zuletzt verarbeitete Konfiguration. */
    protected SimpleConfiguration configuration_latest = null;

    /** Die letzten Samples. */
    protected LinkedList<Integer> last_samples = new LinkedList<Integer>();

    /** Zeitverbrauch bei Layer-Hit. */
    public static final int LAYER_HIT = 1000;
    /** Zeitverbrauch bei Layer-Miss. */
    public static final int LAYER_MISS = 10;
    /** Zeitverbrauch bei LoopHit. */
    public static final int LOOP_HIT = 100;

    /** Auftreten der Instruktionen, gespeichert in Form von Integerkonstanten. */
    private ArrayList<Integer> access_results = new ArrayList<Integer>();

    /** Die Anzahl der verfügbaren Slots. */
    protected int slots = 8;

    /** Gesamtanzahl der verarbeiteten Instruktionen. */
    protected int counter_total = 0;

    /** Anzahl der gefundenen Hits. */
    protected int counter_layer_hit = 0;

    /** Anzahl der gefundenen Misses. */
    protected int counter_layer_miss = 0;

    /** Anzahl der Verdrängungen. */
    protected int counter_evicted = 0;

    /** Anzahl der Schleifenoptimierungen. */
    protected int counter_loopopt_hit = 0;

    /** Debugmodus auf/an. */
    protected boolean debug = false;
    /** Infomodus auf/an. */
    protected boolean info = false;

    /** Logging-Level: Keine Ausgabe. <b>NONE</b> */
    public static final int LEVEL_NONE = 0;

    /** Logging-Level: Debug-Modus. <b>DEBUG</b> */
    public static final int LEVEL_DEBUG = 1;

    /** Logging-Level: Info-Modus. <b>INFO</b> */
    public static final int LEVEL_INFO = 2;

    /** Anzahl der durchzulaufenden Passes. */
    private int passes_needed = -1;

    /** Die Anzahl der Samples. */
    public static final int SAMPLE_SIZE = 64;

    /** Flag kontrolliert, ob gezeichnet werden soll. */
    private boolean visualizing = false;

    /**
     * Zuordnung jeder Konfiguration zu einer fortlaufenden Nummer, die in der Visualisierung als Zeile dient.
     */
    private HashMap<SimpleConfiguration, Integer> conf_to_number_map = new HashMap<SimpleConfiguration, Integer>();

    /** Zählt die Anzahl der verschiedenen Konfigurationen hoch. */
    protected int configuration_number = 0;

    /**
     * Victims. In diese Menge landen die Konfigurationen, die verdrängt werden; die <i>letzten</i> verdrängten Elemente werden hier vorgehalten.
     * Sie sind nicht im Cache.
     */
    protected LinkedList<SimpleConfiguration> victims = new LinkedList<SimpleConfiguration>();

    /** Protokoll der ausgeführten Zugriffe. */
    protected LinkedList<AccessLog> log = new LinkedList<AccessLog>();

    /**
     * Konstruktor.
     * 
     * @param slots
     *            Anzahl der verfügbaren Slots.
     */
    protected AbstractReplacingStrategy(final int slots) {
	this.slots = slots;
	// Single-pass strategies get 1 here. The field default of -1 is overwritten by every
	// constructor.
	this.passes_needed = 1;
    }

    /**
     * Konstruktor.
     * 
     * @param slots
     *            Anzahl der verfügbaren Slots.
     * @param passes_needed
     *            Wieviele passes muss durchgeführt werden?
     */
    protected AbstractReplacingStrategy(final int slots, final int passes_needed) {
	this.slots = slots;
	this.passes_needed = passes_needed;
    }

    /**
     * Konstruktor mit Zusatzparameter zum Triggern der Erzeugung der Visualisierung.
     * 
     * @param slots
     *            Anzahl der verfügbaren Slots.
     * @param visualizing
     *            Flag, ob gezeichnet werden soll.
     */
    protected AbstractReplacingStrategy(final int slots, final boolean visualizing) {
	this.visualizing = visualizing;
	this.slots = slots;
	this.passes_needed = 1;
    }

    /**
     * Konstruktor mit Zusatzparameter zum Triggern der Erzeugung der Visualisierung.
     * 
     * @param slots
     *            Anzahl der verfügbaren Slots.
     * @param passes_needed
     *            Wieviele passes muss durchgeführt werden?
     * @param visualizing
     *            Flag, ob gezeichnet werden soll.
     */
    protected AbstractReplacingStrategy(final int slots, final int passes_needed, final boolean visualizing) {
	this.visualizing = visualizing;
	this.slots = slots;
	this.passes_needed = passes_needed;
    }

    /**
     * Setzt die Ausgabeflags gemäß Logging-Level.
     * 
     * @param level
     *            Welches Level gesetzt werden soll; siehe AbstractReplacingStrategy.LEVEL_XXX.
     * 
     */
    public void setDebugLevel(final int level) {
	// Only the three LEVEL_ constants change anything; any other value leaves both flags as they
	// were. DEBUG switches info output on as well.
	if (level == LEVEL_NONE) {
	    this.debug = false;
	    this.info = false;
	}

	if (level == LEVEL_DEBUG) {
	    this.debug = true;
	    this.info = true;
	}

	if (level == LEVEL_INFO) {
	    this.debug = false;
	    this.info = true;
	}
    }

    /** TreeSet fuer HotAccesses. */
    private static TreeSet<Integer> hot_access = new TreeSet<Integer>();

    /**
     * Verarbeitet eine Instruktion, indem verdrängt oder dem Cache hinzugefügt wird.
     * 
     * @param conf
     *            die zu bearbeitende Konfiguration.
     * @param pass
     *            denn die wievielte Runde ist es?
     * @return immer {@code 0}.
     */
    public final int handle(final SimpleConfiguration conf, final int pass) {
	boolean layer_hit = false;

	// Loop-Optimierungs-Fall.
	if (!configurations.isEmpty() && configuration_latest != null && configuration_latest.getFirst_address() == conf.getFirst_address()) {
	    // A repeat of the previous first address counts as a loop hit. handleNoLoop is skipped, so
	    // the cache is not touched, no consistency check runs and no log entry is added. Below it
	    // is still counted as a layer hit.
	    counter_loopopt_hit++;
	    layer_hit = true;

	    if (info) {
		System.out.println(this + " ACCESS " + conf + " => HIT LoopOpt");
	    }

	    handleLoopHit(conf, pass);

	    // Analog auch AccessLog...
	    if (visualizing) {
		// Loop hits get no AccessLog of their own. The flag goes on the entry of the preceding
		// access instead.
		log.getLast().is_loop_hit = true;
	    }

	    // Und noch zum Tracken der Zugriffe...
	    if (!hot_access.isEmpty() && (this instanceof LruReplacingStrategy || this instanceof OptReplacingStrategy) && pass == passes_needed) {
		// Reached only for those two strategy types and only on the final pass. counter_total has
		// not been incremented yet, so it is this access's zero-based index.
		if (hot_access.contains(this.getCounterTotal())) {
		    System.out.println("" + this.getCounterTotal() + ";" + this + ";" + conf + ";" + "Loop hit;100");
		}
		access_results.add(this.getCounterTotal(), LOOP_HIT);
	    }
	} else {
	    // Bearbeitung der Hits und Misses
	    layer_hit = handleNoLoop(conf, pass);
	    if (layer_hit) {
		// Tracken der Layer-Hits
		if (!hot_access.isEmpty() && (this instanceof LruReplacingStrategy || this instanceof OptReplacingStrategy) && pass == passes_needed) {
		    if (hot_access.contains(this.getCounterTotal())) {
			System.out.println("" + this.getCounterTotal() + ";" + this + ";" + conf + ";" + "Layer hit;1000");
		    }
		    access_results.add(this.getCounterTotal(), LAYER_HIT);
		}
	    } else {
		// Tracken der Layer-Misses
		if (!hot_access.isEmpty() && (this instanceof LruReplacingStrategy || this instanceof OptReplacingStrategy) && pass == passes_needed) {
		    if (hot_access.contains(this.getCounterTotal())) {
			System.out.println("" + this.getCounterTotal() + ";" + this + ";" + conf + ";" + "Layer miss;10");
		    }
		    access_results.add(this.getCounterTotal(), LAYER_MISS);
		}
	    }
	}

	// Enden der Behandlung, die für alle gleich ist.
	counter_total++;
	// Set after the decision above, so the next call compares against this access.
	configuration_latest = conf;
	if (layer_hit) {
	    // Loop hits land here too, so counter_layer_hit includes counter_loopopt_hit.
	    counter_layer_hit++;
	} else {
	    counter_layer_miss++;
	}

	if (info) {
	    System.out.println("Configurations: " + this.getConfigurationsString());
	}

	// Always 0; hit or miss is visible only through the counters.
	return 0;
    }

    /**
     * Ermittelt, ob konf im Cache ist. Andere Strategien können diese Methode überschreiben.
     * 
     * @param conf
     *            die Konfiguration, nach der gefahndet wird.
     * @return true, falls sie gefunden wurde.
     */
    protected boolean isLayerHit(final SimpleConfiguration conf) {
	// Membership goes by SimpleConfiguration equality.
	return this.configurations.contains(conf);
    }

    /**
     * Arbeitet einen nicht-schleifenoptimierten Zugriff auf conf ab.
     * 
     * @param conf
     *            die Konfiguration, deren Effekt ausgelöst werden soll.
     * @param pass
     *            die wievielte Runde ist es?
     * @return true bei einem Hit, sonst false.
     */
    public final boolean handleNoLoop(final SimpleConfiguration conf, final int pass) {
	boolean is_hit = isLayerHit(conf);

	// Variable für Victim (sofern auftritt).
	SimpleConfiguration to_evict = null;

	// Bisherige Zählung...
	if (is_hit) {
	    this.handleNoLoopHit(conf, pass);

	    if (info) {
		System.out.println(this + " ACCESS " + conf + " => HIT");
	    }
	} else {
	    to_evict = handleNoLoopMiss(conf, pass);

	    // Victims erstellen.
	    if (to_evict != null) {
		// Newest victim first. At most SAMPLE_SIZE (64) are kept, and the oldest is dropped.
		victims.addFirst(to_evict);
		if (victims.size() > SAMPLE_SIZE) {
		    victims.removeLast();
		}
	    }

	    if (info) {
		System.out.println(this + " ACCESS " + conf + " => MISS [" + to_evict + " evicted]");
	    }
	}

	try {
	    // An overfull cache is only logged as SEVERE, and processing continues.
	    checkConsistency();
	} catch (Exception ex) {
	    Logger.getLogger(AbstractReplacingStrategy.class.getName()).log(Level.SEVERE, null, ex);
	}

	// Visualisierung.
	if (visualizing) {
	    // Runs after the hit/miss handling, so the logged snapshot already contains conf.
	    remember(conf, is_hit);
	    if (!is_hit) {
		// On a miss conf was not cached, so it differs from the victim just added. The flag
		// therefore means conf was evicted within the last 64 evictions.
		if (victims.contains(conf)) {
		    log.getLast().is_in_victims = true;
		}
	    }
	}

	return is_hit;
    }

    /**
     * Templatemethode, die datenstruktursensitiv entscheidet, welche Zeile verdrängt wird.
     * 
     * @param pass
     *            die wievielte Runde ist es?
     * @return Null oder Evictionkandidat als Konfigurationsobjekt.
     */
    protected abstract SimpleConfiguration getEvictionCandidate(int pass);

    /**
     * Liefert den Namen der Strategie, also so in der Art wie {@code LRU 8}. Muss zwingend in allen Unterklassen implementiert werden.
     * 
     * @return einen aussagekräftigen Namen. Und der beinhaltet auch die Anzahl der Slots.
     */
    @Override
    public abstract String toString();

    /**
     * Der Resetmodus zum neuen Initialisieren, wenn mehrere Passes notwendig sind.
     * 
     * @param pass
     *            die wievielte Runde ist es?
     */
    public void reset(final int pass) {
	resetCounters(pass);
    }

    /**
     * Generischer Reset für alle Counter, also die Zählergebnisse. Das Cache wird gleich mit geleert.
     * 
     * @param pass
     *            die wievielte Runde ist es?
     */
    public void resetCounters(final int pass) {
	// Visualisierung
	if (log.size() > 0 && pass == -1 || pass == passes_needed) {
	    // && binds tighter than ||. So this plots when pass is -1 with a non-empty log, or always
	    // on the final pass; plotImage itself skips an empty log. It must run before the log and
	    // the number map are cleared below.
	    plotImage();
	}

	// Log leeren
	log.clear();
	// Configuration numbers restart at 1 with the next logged access.
	conf_to_number_map.clear();
	configuration_number = 0;

	counter_total = 0;
	counter_layer_hit = 0;
	counter_layer_miss = 0;
	counter_evicted = 0;
	counter_loopopt_hit = 0;
	configuration_latest = null;
	// victims are kept across resets.
	configurations.clear();
	last_samples.clear();
    }

    public int getCounterTotal() {
	return this.counter_total;
    }

    public int getCounterHit() {
	return this.counter_layer_hit;
    }

    public int getCounterMiss() {
	return this.counter_layer_miss;
    }

    public int getCounterEvicted() {
	return this.counter_evicted;
    }

    public int getCounterLoopopt() {
	return this.counter_loopopt_hit;
    }

    public int getSlots() {
	return this.slots;
    }

    /**
     * Gibt die Statistiken aus.
     */
    public void printStatistics() {
	final StringBuilder sb = new StringBuilder();
	sb.append("LIMIT;" + this.getSlots() + "\n");
	sb.append("getCounterTotal;" + this.getCounterTotal() + "\n");
	sb.append("getCounterHit;" + this.getCounterHit() + "\n");
	sb.append("getCounterLoopopt;" + this.getCounterLoopopt() + "\n");
	sb.append("getCounterMiss;" + this.getCounterMiss() + "\n");
	sb.append("getCounterEvicted;" + this.getCounterEvicted() + "\n");
	// Double division, so with no accesses the rates are NaN and nothing is thrown. Hits include
	// loop hits, which is why multilayer subtracts them. Example: 100 accesses, 60 hits and 20
	// loop hits give 0.6, 0.2 and 0.4.
	sb.append("hit rate total;" + ((double) this.getCounterHit() / this.getCounterTotal()) + "\n");
	sb.append("hit rate loop_opt;" + ((double) this.getCounterLoopopt() / this.getCounterTotal()) + "\n");
	sb.append("hit rate multilayer;" + ((double) (this.getCounterHit() - this.getCounterLoopopt()) / this.getCounterTotal()) + "\n");

	String result = sb.toString();
	// Turns every decimal point in the whole text into a comma.
	result = result.replace('.', ',');
	System.out.println(result);
    }

    /**
     * Liefert die Konfigurationen, die im Cache sind, als Text.
     * 
     * @return Die Konfigurationen.
     */
    public String getConfigurationsString() {
	return this.configurations.toString();
    }

    /**
     * Gibt die Anzahl der Passes zurück, die die Strategie braucht.
     * 
     * @return Durchlaufanzahl.
     */
    public int getPassesNeeded() {
	return this.passes_needed;
    }

    /**
     * Liefert die Konfigurationsnummer gekoppelt mit dem Konfigurationsobjekt zurück. Hierüber wird die Y-Koordinate festgelegt, die später für den
     * Plot wichtig ist.
     * 
     * @param conf
     *            die Konfiguration, die gesucht wird.
     * @return die zugehörige Konfigurationsnummer.
     */
    public int getConfigurationNumber(final SimpleConfiguration conf) {
	Integer result = this.conf_to_number_map.get(conf);

	// Unbekannte Konfiguration bekommt die nächste freie Nummer.
	if (result == null) {
	    // Numbering starts at 1 and stays stable until resetCounters. Row 0 of each image band is
	    // thus left free for the separator line.
	    this.configuration_number++;
	    this.conf_to_number_map.put(conf, this.configuration_number);
	    result = this.configuration_number;
	}

	if (result == null) {
	    System.out.println("Error.");
	}

	return result;
    }

    /**
     * Merkt sich den gerade ausgeführten Zugriff für das Nachvollziehen.
     * 
     * @param conf
     *            die ausgeführte Konfiguration.
     * @param result
     *            getroffen oder nicht?
     */
    private void remember(final SimpleConfiguration conf, final boolean result) {
	// The index is the log size before adding, so entries are numbered 0, 1, 2 and so on in access
	// order.
	AccessLog item = new AccessLog(this.log.size(), this.configurations, conf, result, this);
	this.log.add(item);
    }

    /**
     * Liefert die Anzahl der protokollierten Zugriffe.
     * 
     * @return Gibt die Anzahl der protokollierten Zugriffe zurück.
     */
    public int getCapturedPixels() {
	return this.log.size();
    }

    /**
     * Ermittelt die Höhe des Bildes in Pixeln.
     * 
     * @return Pixeldimensionsinformation.
     */
    public int getResultImageHeight() {
	int number_of_samples = this.log.size();
	int image_width = 4096;
	// Integer division happens before ceil, so lines = n / 4096 + 1. 5000 accesses give 2 lines,
	// 4096 also give 2, and 4095 give 1.
	int lines = (int) Math.ceil(number_of_samples / image_width) + 1;

	int line_height = this.configuration_number + 1;
	// Each band is one separator row plus line_height rows. With 10 configurations and 2 lines the
	// height is 2 * 11 + 2 = 24.
	int image_height = lines * (line_height) + lines;

	return image_height;
    }

    /**
     * Speichert das protokollierte Zugriffsverhalten in einem Bild ab.
     */
    protected void plotImage() {
	if (this.log.size() > 0) {

	    // Vorverarbeitung, um Loop-Hit und Victim zu ermitteln.
	    int large_loop_hit_counter = 0;
	    LinkedList<AccessLog> to_remove = new LinkedList<AccessLog>();
	    for (AccessLog item : this.log) {
		if (item.is_in_victims) {
		    large_loop_hit_counter++;
		}

		to_remove.addFirst(item);
		if (to_remove.size() > 16) {
		    AccessLog to_check = to_remove.pollLast();
		    if (to_check.is_in_victims) {
			large_loop_hit_counter--;
		    }
		}
		if (large_loop_hit_counter == 16) {
		    item.pattern_large_loop = true;
		}
	    }

	    int number_of_samples = this.log.size();
	    int image_width = 4096;
	    // Same geometry as getResultImageHeight; the two must stay in step.
	    int lines = (int) Math.ceil(number_of_samples / image_width) + 1;

	    int line_height = this.configuration_number + 1;
	    int image_height = lines * (line_height) + lines;

	    System.out.println("Größe..." + image_width + " mal " + image_height);

	    BufferedImage bi = new BufferedImage(image_width, image_height, BufferedImage.TYPE_INT_RGB);

	    // Standard auf weiß
	    for (int x = 0; x < bi.getWidth(); x++) {
		for (int y = 0; y < bi.getHeight(); y++) {
		    // Background is white.
		    int value = (255 << 16) | (255 << 8) | (255);
		    bi.setRGB(x, y, value);
		}
	    }

	    // Verfügbare Konfigurationen grau, Zugriffe farbig einzeichnen.
	    for (AccessLog item : this.log) {
		// Accesses run left to right and wrap every 4096 pixels into the next band. Band b starts
		// at row b * (line_height + 1). Example: access 5000 with 10 configurations lands at x
		// 904, y_offset 12.
		int x = item.my_counter % image_width;
		int y_offset = item.my_counter / image_width + (line_height * (item.my_counter / image_width));

		// nach eigenem Bedarf einfärben
		for (int value : item.available) {
		    final int y = y_offset + value;
		    // Light grey marks every configuration cached right after this access.
		    int wert = (221 << 16) | (221 << 8) | (221);
		    bi.setRGB(x, y, wert);
		}

		// Treffer in Farbe packen.
		int y = y_offset + (item.access);
		// Blue only when this access was a hit and the next one a loop hit. A miss stays red even
		// if a loop hit followed.
		if (item.is_hit) {
		    if (item.is_loop_hit) {
			bi.setRGB(x, y, 0x0000FF);
		    } else {
			bi.setRGB(x, y, 0x00FF00);
		    }
		} else {
		    bi.setRGB(x, y, 0xFF0000);
		}
	    }

	    // Trennstriche
	    for (int i = 0; i < lines; i++) {
		for (int x = 0; x < bi.getWidth(); x++) {
		    // The separator sits in the first row of each band, where no configuration number (at
		    // least 1) can land.
		    bi.setRGB(x, (i * line_height) + i, 0x000000);
		}
	    }

	    try {
		System.out.println("Zielverzeichnis: " + this.getTargetDirectory());
		// The directory name is fixed once per JVM, so all strategies and passes of a run write
		// into one directory. File names start with the current milliseconds followed by
		// toString().
		new File("C:/temp/" + this.getTargetDirectory()).mkdirs();
		File datei = new File("C:/temp/" + this.getTargetDirectory() + "/" + System.currentTimeMillis() + this + ".png");
		ImageIO.write(bi, "PNG", datei);
		System.out.println(datei);
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }

	}
    }

    /**
     * Führt die Bearbeitung des Hits aus.
     * 
     * @param conf
     *            die Konfiguration, deren Effekt ausgelöst werden soll.
     * @param pass
     *            die wievielte Runde ist es?
     */
    protected abstract void handleNoLoopHit(SimpleConfiguration conf, int pass);

    /**
     * Führt die Bearbeitung des Misses aus.
     * 
     * @param conf
     *            die Konfiguration, deren Effekt ausgelöst werden soll.
     * @param pass
     *            die wievielte Runde ist es?
     * @return Null oder Eviction als Konfigurationsobjekt.
     */
    protected abstract SimpleConfiguration handleNoLoopMiss(SimpleConfiguration conf, int pass);

    /**
     * Führt die Bearbeitung des loop_hits aus, also eines Zugriffs mit derselben Startadresse wie der vorherige.
     * 
     * @param conf
     *            die Konfiguration, deren Effekt ausgelöst werden soll.
     * @param pass
     *            die wievielte Runde ist es?
     */
    protected abstract void handleLoopHit(SimpleConfiguration conf, int pass);

    /**
     * Überprüft das Cache auf Konsistenz.
     * 
     * @throws Exception
     *             falls Cache inkonsistent ist.
     */
    private void checkConsistency() throws Exception {
	// The cache may hold at most slots entries. The subclasses evict before inserting to keep
	// this.
	final boolean error = this.configurations.size() > this.slots;
	if (error) {
	    throw new Exception("Cache is inconsistent because " + this.slots + " slots allowed and " + this.configurations.size() + " used.");
	}
    }

    /** Verzeichnis wird einmalig erzeugt. */
    private static String directory = null;

    /**
     * Liefert den Namen des Zielverzeichnisses; beim ersten Aufruf wird er aus der aktuellen Zeit gebildet.
     * 
     * @return der Verzeichnisname.
     */
    protected String getTargetDirectory() {
	// Static, so all instances share one directory name.
	if (directory == null) {
	    directory = "" + System.currentTimeMillis();
	}
	return directory;
    }

    /**
     * Bereitet das Cache entsprechend der Informationen vor.
     * 
     * @param filename
     *            der Dateiname.
     */
    public void prepare(final String filename) {
    }

}
