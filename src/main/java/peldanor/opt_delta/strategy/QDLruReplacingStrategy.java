/*
 * LRU replacement whose misses can insert chosen configurations at the tail instead of the head,
 * so they become the next to be evicted. prepare is meant to run first: it has QDLruPreparator
 * analyse the trace file with the weight threshold, merging distance and union flag, and stores
 * the first addresses of the configurations it marks in qd_confs_set. Hits always move a
 * configuration to the head, and plotImage renders the access log as a PNG.
 */
package peldanor.opt_delta.strategy;

import peldanor.opt_delta.SimpleConfiguration;
import peldanor.opt_delta.qdlru.QDLruPreparator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashSet;

import javax.imageio.ImageIO;

public class QDLruReplacingStrategy extends AbstractReplacingStrategy{





	private int max_merging_distance=0;

	private int min_weight_per_line_to_be_relevant=0;

	private boolean merge_applies_union=false;

	/**
	 * Holds first addresses of marked configurations; matching on the address means any
	 * configuration with that start counts as marked.
	 */
	private HashSet<Integer> qd_confs_set=new HashSet<Integer>();

	public QDLruReplacingStrategy(int max_merging_distance, int min_weight_per_line_to_be_relevant, boolean merge_applies_union, int slots, boolean visualizing) {
		super(slots, visualizing);
		this.max_merging_distance=max_merging_distance;
		this.min_weight_per_line_to_be_relevant=min_weight_per_line_to_be_relevant;
		this.merge_applies_union=merge_applies_union;
	}


	@Override
	protected SimpleConfiguration getEvictionCandidate(int pass) {
		return configurations.getLast();
	}


	@Override
	public String toString() {
		return "QD_LRU_"+getMaxMergingDistance()+"_"+getWeightThreshold()+"_"+isMergeAppliesUnion()+" "+slots;
	}


	@Override
	protected void handleNoLoopHit(SimpleConfiguration conf, int pass) {
		//If it is a Hit, use it and make it 0 in the queue(priority list)
		configurations.remove(conf);
		configurations.addFirst(conf);			
	}


	@Override
	protected SimpleConfiguration handleNoLoopMiss(SimpleConfiguration conf, int pass) {
		SimpleConfiguration to_evict=null;
		//If it is a miss, add it to the queue
		//and remove one if it is full
		if(configurations.size()>slots-1){
			to_evict=getEvictionCandidate(pass);
			configurations.remove(to_evict);
			counter_evicted++;
		}

		// marked configurations go to the end so they are evicted first
		if(qd_confs_set.contains(conf.getFirst_address())){			
			// Insertion happens after eviction, so a marked configuration placed at the tail is
			// itself the candidate on the next full miss unless a hit moves it forward first.
			configurations.addLast(conf);

		}
		else{
			configurations.addFirst(conf);

		}


		return to_evict;
	}


	@Override
	protected void handleLoopHit(SimpleConfiguration conf, int pass) {
		// we do not care about loops

	}
	@Override
	public void prepare(String filename) {
		System.out.println("    * Starting to prepare "+this+" and "+filename+"...");
		// With one slot or fewer the preparator is skipped and qd_confs_set keeps whatever it
		// already held.
		if(slots>1){
			QDLruPreparator prep=new QDLruPreparator(slots,getWeightThreshold(),getMaxMergingDistance(),isMergeAppliesUnion());
			prep.handleFilePrepare(filename,Integer.MAX_VALUE);		
			HashSet<SimpleConfiguration> confs_to_drop=prep.getConfigurationsToMark(slots, getMaxMergingDistance());
			qd_confs_set.clear();
			// only the first addresses of the marked configurations are kept
			for(SimpleConfiguration conf:confs_to_drop){
				qd_confs_set.add(conf.getFirst_address());
			}
		}
		String confs="";
		for(Integer i:qd_confs_set){
			confs+="0x"+Integer.toHexString(i)+", ";
		}
		System.out.println("    * Selected Confs: "+confs);

		System.out.println("    * Finished preparing.");
	}


	public HashSet<Integer> getQdConfsSet() {
		return qd_confs_set;
	}


	public int getMaxMergingDistance() {
		return max_merging_distance;
	}


	public int getWeightThreshold() {
		return min_weight_per_line_to_be_relevant;
	}


	public boolean isMergeAppliesUnion() {
		return merge_applies_union;
	}
	/*
	 * Draws the access log as an image
	 */
	@Override
	protected void plotImage(){
		if(log.size()>0){
			int image_width=1600;
			int lines=1;
			// One row per configuration number plus one, and the single line adds one more, so 10
			// configurations give a height of 12.
			int line_height=this.configuration_number+1;								
			int image_height=lines*line_height+lines;
			System.out.println("Gr\ufffd\ufffde..."+image_width+" mal "+image_height);

			BufferedImage bi=new BufferedImage(image_width, image_height, BufferedImage.TYPE_INT_RGB);
			for(int x = 0; x < bi.getWidth(); x++)
			{
				for(int y = 0; y < bi.getHeight(); y++)
				{
					bi.setRGB(x, y, 0xFFFFFF);
				}
			}
			int x=0;
			LinkedHashSet<Integer> line=new LinkedHashSet<>();
			int last_access=-1;
			// Each column collects a run of distinct accesses; a new column begins when an access
			// already in it recurs, unless it repeats the one just drawn, so accesses 2, 5, 5, 2
			// put 2 and 5 in column 0 and the final 2 in column 1.
			for(AccessLog item:log){
				// start a new column once a configuration repeats
				if(line.contains(item.access)&&last_access!=item.access){
					line=new LinkedHashSet<>();
					x++;
				}
				int y=item.access;
				if((x>bi.getWidth()-1)||(y>bi.getHeight()-0)){
					System.out.println("Abbruch bei "+x+"/"+y);
					break;
				}
				System.out.println("Setze Punkt bei "+x+"/"+y);
				// Blue marks a loop hit, green any other hit and red a miss, each drawn at the row
				// equal to the access value.
				if(item.is_hit){
					if(item.is_loop_hit){
						bi.setRGB(x, y, 0x0000FF);
					}else{
						bi.setRGB(x, y, 0x00FF00);
					}
				}else{
					bi.setRGB(x, y, 0xFF0000);					
				}
				last_access=item.access;
				line.add(item.access);
			}

			try {
				System.out.println("Zielverzeichnis: "+getTargetDirectory());
				// Files are named with the current milliseconds and toString(), so each run gets
				// its own file name unless two land in the same millisecond.
				new File("C:/temp/"+getTargetDirectory()).mkdirs();
				File datei=new File("C:/temp/"+getTargetDirectory()+"/"+(System.currentTimeMillis())+this+".png");
				ImageIO.write(bi, "PNG", datei);
				System.out.println(datei);
			} catch (IOException ex) {
				ex.printStackTrace();
			}

		}
	}

}
