import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;

public class BlobFamily extends PApplet {

	/** 
	 * BlobFamily
	 * Soft-body blobs built from Verlet particles and distance constraints, drawn as metaballs.
	 *
	 ** mouse: click and drag on the blob to move blob
	 ** keyboard: ↑ ↓ ← → to move around with blob (also switches the AI off)
	 *			  q enable/disable AI
	 *			  g gravity, d debug, m metaball, f fps, l lock first particle (debug)
	 *			  a/s decrease/increase metaball size, z/x decrease/increase metaball threshold
	 *			  space reset (to empty sketch)
	 *			  1 to 0 to add blob
	 *			 [1] VerletBlob (10, 10, 15, 20, 10, width/2, height/2, 1, 40, 300, 300)
	 * 			 [2] VerletBlob (10, 20, 30, 40, 10, width/2, height/2, 1, 140, 300, 300)
	 * 			 [3] BracedBlob (10, 10, 15, 18, 10, width/2, height/2, 1, 40, 300, 300)
	 * 			 [4] BracedBlob (10, 20, 30, 35, 10, width/2, height/2, 1, 140, 300, 300)
	 * 			 [5] TarBlob (10, 5, 20, 40, 10, width/2, height/2, 1, 60, 300, 300)
	 * 			 [6] TarBlob (10, 10, 40, 80, 10, width/2, height/2, 1, 240, 300, 300)
	 * 			 [7] VerletBlob (30, 80, 120, 150, 10, width/2, height/2, 1, 40, 300, 300)
	 * 			 [8] BracedBlob (20, 80, 120, 150, 10, width/2, height/2, 1, 40, 300, 300)
	 * 			 [9] SkinnedBlob (60, 100, 120, 10, 10, width/2, height/2, 1, 40, 300, 300)
	 * 			 [0] TarBlob (40, 20, 100, 300, 10, width/2, height/2, 1, 40, 300, 300)
	 * 			 keys 7 to 0 also switch the metaball effect off
	 ******************************************************************************/
    
	/******* Global Variables 			    ***********************************/
	
    final int RIGID = 1;		 	// rigid bond mode
    final int SEMI_RIGID = 2;	 	// semi-rigid bond mode
	
	float t_size = 0.03f;			// simulation timestep
	float f_friction = 0.50f;      	// ground friction
	float f_max = 5000.0f;			// maximum force for the ball
	float f_jump = -60.0f;  		// force when ball hits floor

	int relax_iter = 4; 			// relaxation iterations for constraints

	int[] metabox; 			// marks the pixels where the metaball field is evaluated
    int screen_size; 		// total screen pts
    int ground_h; 			// ground height
	
	/******* Global Boolean 			    ***********************************/
	boolean DEBUG = false; 			// debug mode 
	boolean show_fps = false; 		// show FPS

	boolean enable_metaball = true;	// enable metaball effects
	boolean enable_gravity = true;	// enable gravity
	boolean enable_ai = false;		// enable AI
	boolean follow_m = false;		// enable follow mouse
	boolean[] keys = new boolean[4];
	boolean d_lock1 = false;		// debug lock particle
	
	
    PVector gravity = new PVector(0.0f, 80.0f, 0.0f);
	ArrayList<ParticleSystem> blobs;	// list of blobs
    public void setup() {
        size(600, 400);
        background(255.0f, 255.0f, 255.0f);
        
        // With the 600x400 window this is 240000, the length of the pixel mask.
        screen_size = width * height;
        
        // The ground band is the bottom fifth of the window.
        ground_h = floor(height * 0.2f);

        metabox = new int[screen_size]; 
        
        blobs = new ArrayList<ParticleSystem>();
        
        initBlobs();
        
    }
    
    public void draw() {
        background(255.0f, 255.0f, 255.0f);
        stroke(0xFF555555);
        fill(0xFFC4BD96);
        rect(0.0f, height - ground_h, width, ground_h);
        // render() only ever sets marks, so the mask must be cleared each frame before the blobs
        // render. metaBall() has to run after the render loop, which fills the mask.
        for(int i=0;i<screen_size;i++) {
        	metabox[i] = 0;
        } 
        int n_b = blobs.size();
        for(int i=0;i<n_b;i++) {
        	ParticleSystem blob = blobs.get(i);
        	blob.update();
        	blob.render();
        }
        
    	/**
    	 * metaball 
    	 */
        if(enable_metaball) {
        	metaBall();
        }
        if(DEBUG || show_fps) {
        	fill(0, 102, 153);
        	text(frameRate, 10.0f, 25.0f);
        	fill(0,0,0);
        }        
    }
    
    
    /**
     * metaball shading: for every marked pixel the field is the sum of
     * rad * mb_size / dist^2 over the particles of a blob
     */
    public void metaBall() {
    	loadPixels();
        int n_b = blobs.size();
        for(int i = 0; i< n_b;i++) {
        	ParticleSystem blob = blobs.get(i);
        	for (int x = 0; x < width; x++) {
        		for (int y = 0; y < height; y++) {
        			int idx = x + y*width;
        			// metabox is shared by all blobs, so each blob's field is evaluated on every
        			// blob's marked pixels. A later blob paints over pixels an earlier blob
        			// already changed. In debug mode no pixel is shaded.
        			if(metabox[idx] == 1 && !DEBUG) { 
	        			float sum = 0.0f;
	        		    int n_p = blob.particles.size();
	        			for(int p_i = 0;p_i<n_p;p_i++) {
	        				Particle particle = blob.particles.get(p_i);
	        				
	        				float xx = particle.pos.x - x;
	        				float yy = particle.pos.y - y;        	        	
	        				// Field strength falls with the squared distance: a particle with rad
	        				// 40 in a blob with mb_size 300 adds 12000 / d², so 400 at 5.5 px and
	        				// 30 at 20 px.
	        				sum +=   particle.rad * blob.mb_size / (xx*xx + yy*yy); 
	        			}
	        			float c = 255.0f - sum;
	        			int m_c = pixels[idx];
	        			int mc_r = (m_c >> 16) & 0xFF;
	        			int mc_g = (m_c >> 8) & 0xFF;
	        			int mc_b = m_c & 0xFF;
	        			if(sum > blob.mb_thresh) {
	        				// Inside the surface the colour is 255 - sum plus 0.8 of what is
	        				// already there. With a white pixel and sum 320 each channel is -65 +
	        				// 204 = 139, so a stronger field gives a darker pixel.
	        				pixels[idx] = color(c+0.8f*mc_r,c + 0.8f*mc_g, c + 0.8f*mc_b); // metaball color
	        			}
	        			else if(sum < blob.mb_thresh && sum > blob.mb_thresh - 30) {
	        				pixels[idx] = color(150,150,150); // metaball contour   
	        			}	
        			}
        		}
        	}
        }
        updatePixels();
    }
    
    public void initBlobs() {
    	// some standard scene
    	enable_ai = true;
    	addVerletBlob(10, 10, 15, 20, 10, width/2, height/2, 1, 40, 300, 300); 
    	addVerletBlob(10, 20, 30, 40, 10, width/2, height/2, 1, 140, 300, 300);
    	addBracedBlob(10, 10, 15, 18, 10, width/2, height/2, 1, 40, 300, 300);
    	addBracedBlob(10, 10, 15, 18, 10, width/2, height/2, 1, 40, 300, 300);
    }
        
    class ParticleSystem {
    	ArrayList<Particle> particles;
    	ArrayList<Constraint> constraints;
    	float totalmass; // all mass 
    	float timestep; // integration timestep
    	float size; // for simplicity's sake - just use this as the bb width
    	PVector target; // AI system
    	float f_jump; // jump force
    	
    	boolean rand_jump; 
    	int mb_size; // metaball size
    	int mb_thresh; // metaball threshold
    	ParticleSystem(float timestep, int mb_size, int mb_thresh) {
    		particles = new ArrayList<Particle>();
    		constraints = new ArrayList<Constraint>();
    		totalmass = 0.0f;
    		this.timestep = timestep; 
    		size = 1.0f;
    		// The first AI target is random within the playfield above the ground.
    		target = new PVector(random(width), random(height - ground_h), 0.0f);
    		f_jump = -60.0f;
    		rand_jump = false;
    		this.mb_size = mb_size;
    		this.mb_thresh = mb_thresh; 
    	}  
    	public Particle addParticle(float x, float y, float mass, float rad) {
    		Particle particle = new Particle(mass, rad);
    		particle.setPos(x,y); 
    		particles.add(particle);
    		totalmass += mass;
    		return particle; 
    	} 
    	
    	// rigid (one value)
    	public void addConstraint(Particle p1, Particle p2, float min) {
    		Constraint constraint = new Constraint();
    		constraint.initRigid(p1, p2, min);			    		
    		constraints.add(constraint);
    		// add to link list
    		p1.addLink(constraint);
    		p2.addLink(constraint);
    	}
    	
    	// semi-rigid (min, mid, max and spring constant)
    	
    	public void addConstraint(Particle p1, Particle p2, float min, float mid, float max, float ks) {
    		Constraint constraint = new Constraint();
    		constraint.initSemiRigid(p1, p2, min, mid, max, ks);
    		constraints.add(constraint);
    		// add to link list
    		p1.addLink(constraint);
    		p2.addLink(constraint);
    	}
    	public void setSize(float size) {
    		this.size = size; 
    	}
    	/**
    	 * Order matters. Forces read the current positions, integration uses them, collision reads
    	 * pos against the new pos0, and the relaxation runs last so the shape is restored after
    	 * walls have moved particles.
    	 */
    	public void update() {
    		updateZ();
	    	// for each particle in the system, accumulate forces on it 
	    	updateForce();
	    	// update based on accumulated forces 
	    	updateVerlet();
		    updateCollision();
			// solve constraint
		    updateConstraint();
    	}
    	
    	// keep every particle in the z = 0 plane
    	public void updateZ() {
    		int n_p = particles.size();
    		for (int i = 0; i < n_p; i++) {
    			particles.get(i).pos.z = 0;
    		}
    	}
    	// move the AI target and accumulate the forces on every particle
    	public void updateForce() {    		
    		if(enable_ai) {
    			target = updateTarget();
    		}
    		if(DEBUG && enable_ai) {
    			stroke(255.0f, 0.0f, 0.0f);
    			fill(255.0f, 0.0f, 0.0f);
    			ellipse(target.x, target.y, 10.0f, 10.0f);
    		}
	    	int n_p = particles.size();
	    	
	    	for(int i=0;i< n_p;i++) {
	    		particles.get(i).accumulateForces(this);  // pass in the system's target for the player
	    	} 
	       	   	
	    }
    	
    	public PVector updateTarget() {
    		PVector pos = new PVector(random(-10.0f,10.0f),random(-2.0f,2.0f),0.0f);
    		// Random walk of up to 10 px sideways and 2 px vertically per frame. It wraps around
    		// the playfield above the ground: x 595 plus 8 gives 603, then 3.
    		pos = PVector.add(target, pos);
    		if (pos.x < 0) {
    			pos.x += width;
    		} else if (pos.x > width) {
    			pos.x -= width;
    		}
    		if (pos.y < 0) {
    			pos.y += (height - ground_h);
    		} else if (pos.y > (height - ground_h)) {
    			pos.y -= (height - ground_h);
    		}
    		return pos;
    	}
    	
    	public void updateVerlet() {
    		int n_p = particles.size();
	    	for(int i=0;i< n_p;i++) {
	    		particles.get(i).integrateVerlet(timestep);
	    	} 
    	}
    	
    	// Relaxation
    	public void updateConstraint() {
    		int n_c = constraints.size();
	    	// Every constraint is relaxed relax_iter times per frame. More passes make the bonds
	    	// stiffer because later constraints disturb earlier ones less.
	    	for(int r = 0; r < relax_iter; r++) {
	    		for(int c=0;c< n_c;c++) {
	    			constraints.get(c).satisfyConstraint();
	    		}
	    	}
	    	// Particle 0 is the centre for Verlet, braced and skinned blobs and ring vertex 0 for
	    	// tar blobs. Holding it at pos0 keeps Verlet velocity at zero for it.
	    	if(DEBUG && d_lock1) {
	    		// for debug only
			   	Particle pt = particles.get(0);
			   	pt.pos.set(pt.pos0.x, pt.pos0.y);
		   	}
    	}
    	
    	public void updateCollision() {
    		// f_jump starts at -60 each frame. getNormal overwrites it for every colliding
    		// particle, so the last particle checked sets it: -500 on the ground, 0 at the top
    		// edge, -60 on a side wall.
    		f_jump = -60.0f;
    		int n_p = particles.size();
   	    	for(int i=0;i< n_p;i++) {
   	    		detectCollision(particles.get(i));
   	    	}
   	    	if(enable_ai) {
   	    		rand_jump = false;
   	    		// parseInt of random(100) is 0 only for values below 1, so a random jump has a 1%
   	    		// chance per frame for each blob.
   	    		if(PApplet.parseInt(random(100.0f)) < 1) {
   	    			rand_jump = true;
   	    			f_jump = -800.0f; // up
   	    		}
	   		}
    	}
    	public void detectCollision(Particle pt) {
    		// particle scale size relative to mass
    		float part_size = pt.mass * 0.5f;
    		// check for screen boundaries    		
    		if(checkCollision(pt.pos, part_size)) {
    			PVector normal = getNormal(pt.pos, part_size);			
    			// The implied velocity is split into the part along the wall normal and the
    			// tangential part.
    			PVector velocity = PVector.sub(pt.pos, pt.pos0);
    			PVector projNormal = PVector.mult(normal, velocity.dot(normal));
    			PVector tanU = PVector.sub(velocity, projNormal);
    			
    			// check if we're free to move
    			if(!checkCollision(PVector.add(pt.pos0, tanU),part_size)) {
    				pt.pos = PVector.add(pt.pos0, PVector.mult(tanU, f_friction));
    			}
    			else { // we move to the normal
    				// Otherwise the particle is clamped onto each wall it touches. This also
    				// handles corners, where both x and y are set.
    				if(normal.x < 0) {
    					pt.pos.x = part_size;
    				}
    				else if(normal.x > 0) {
    					pt.pos.x = width - part_size;
    				}
    				if(normal.y < 0) {
    					pt.pos.y = part_size;
    				}
    				else if(normal.y > 0) {
    					// The ground top is at height - ground_h. With a 600x400 window ground_h
    					// is floor(80) = 80, so the floor line is y = 320.
    					pt.pos.y = height - ground_h - part_size;
    				}
    			}
    		}
    	}
    	public boolean checkCollision(PVector v, float part_size) {
    		// check for screen boundaries, ground collision
    		if(v.x < part_size || 
			   v.x > width - part_size ||
			   v.y < part_size || 
			   v.y > height - ground_h - part_size
			   ) {
    			return true;
    		}
    		else return false;
    	}
    	public PVector getNormal(PVector pos, float part_size) {
    		PVector normal = new PVector(0.0f,0.0f,0.0f);
    		if(pos.x < part_size) {
    			normal.x = -1.0f;
    			f_jump = -60.0f; // reset the force
    		}
			else if(pos.x > width - part_size) {
				normal.x = 1.0f;
				f_jump = -60.0f;
			}
			if(pos.y < part_size) {
				normal.y = -1.0f;
				f_jump = 0.0f; 
			}
			else if(pos.y > height - ground_h - part_size) {
				normal.y = 1.0f;
				f_jump = -500.0f;  
			} 			
			return normal;
    	}
    	public void render() {		
    		int n_p = particles.size();
    		for (int i = 0; i < n_p; i++) {
    			Particle particle = particles.get(i);
    			
    			/**
    			 * metaball rendering
    			 * implicit surface method:
    			 * we use scale/(dist^2) to get the intensity of the point,
    			 *   we then compare the threshold then we change the color
    			 * here we mark the square around the particle where the field is evaluated;
    			 *   its size follows the size of the blob
    			 */
    			if(enable_metaball) {
	    			// Marks a square of 2*size per side around each particle, the only area where
	    			// the field is evaluated. With size 25 this is 50x50 px per particle.
	    			for (int x = floor(particle.pos.x - size); x < ceil(particle.pos.x + size); x++) {
	        			for (int y = floor(particle.pos.y - size); y < ceil(particle.pos.y + size); y++) {
	        				int idx = x + y*width;
	        				// Only the flat index is range-checked.
	        				if(idx >= 0 && idx < screen_size) {
	        					metabox[idx] = 1;
	        				}
	        			}
	        		}
	    			if(DEBUG) {
	    				noFill();
	    				stroke(0xFFCCCCCC);
	    				rect(particle.pos.x - size * 0.5f, particle.pos.y - size * 0.5f, size, size);
	    			}
    			}
    			if(DEBUG && enable_ai) {
    				stroke(255.0f,0.0f,255.0f,50.0f);
    				line(particle.pos.x, particle.pos.y, target.x, target.y);
    			}
    			if(particle.drag) {
    				stroke(255.0f, 0.0f, 0.0f);
    				line(particle.pos.x, particle.pos.y, mouseX, mouseY);
    			}
	    		else {
	    			stroke(0, 102, 153);
	    		}
    			noFill();
    			strokeWeight(2.0f);
		    	ellipse(particle.pos.x, particle.pos.y, particle.mass*5.0f, particle.mass*5.0f);    			
    			strokeWeight(1.0f);	    			
    			
    		}
    		int n_c = constraints.size();
    		for (int i = 0 ; i < n_c; i++) {
    			PVector u;
    			stroke(0.0f, 0.0f, 0.0f);
    			Constraint constraint = constraints.get(i);
    			if(DEBUG) {
    				// draw normal to the constraint
    				u =  new PVector(constraint.p1.pos.y - constraint.p2.pos.y, constraint.p2.pos.x - constraint.p1.pos.x);
	    			u.mult(0.1f);
	    			stroke(constraint.d_color);
	    			line(constraint.d_pt.x + u.x, constraint.d_pt.y + u.y,
	    		             constraint.d_pt.x + -1.0f * u.x, constraint.d_pt.y + -1.0f * u.y);
    			}
    			stroke(0xFF666666);
    			line(constraint.p1.pos.x, constraint.p1.pos.y, constraint.p2.pos.x, constraint.p2.pos.y);
    			
    		}
    	}

    }
    class Particle {
    	PVector pos0 = new PVector(0.0f,0.0f,0.0f);
    	PVector pos = new PVector(0.0f,0.0f,0.0f);
    	PVector force = new PVector(0.0f,0.0f,0.0f);
    	float mass;
    	float rad;
    	ArrayList<Constraint> links;
    	boolean drag;
    	
    	Particle(float mass, float rad) {
    		this.mass = mass;
    		this.rad = rad; 
        	links = new ArrayList<Constraint>();
        	drag = false;
        	// Particle is an inner class of the sketch, so this assigns the sketch's f_jump, not
        	// the blob's.
        	f_jump = -60.0f;
    	}
    	
    	public void setPos(float x, float y) {
    		pos0.set(x,y);
    		pos.set(x,y);
    	}
    	
    	public void addLink(Constraint link) {
    		links.add(link);
    	}
    	
    	public void accumulateForces(ParticleSystem system) {
	      force.set(0.0f, 0.0f, 0.0f);
	      
	      if(enable_gravity) {
		      PVector ext_force = PVector.mult(gravity, mass);
		      force.add(ext_force);
		  }
	      // The up arrow pushes with the blob's f_jump. That is -500 when a particle was grounded
	      // in the last collision pass, so jumping works best from the floor.
	      if(keys[0]) {
	    	force.add(new PVector(0,system.f_jump,0));
	      }
	      if(keys[1]) {
		   	force.add(new PVector(-100,0,0));
		  }
	      if(keys[2]) {
			force.add(new PVector(0,60,0));
		  }
	      if(keys[3]) {
		   	force.add(new PVector(60,0,0));
		  }
	      if(enable_ai) {
	      	// AI's movement
	    	force.add(updateMovement(system.target.x, system.target.y));
	    	if(system.rand_jump) {
	    		force.add(new PVector(0.0f, system.f_jump, 0));
	    	}
	      }
	      if(follow_m) {
	    	// mouse movement
	        force.add(updateMovement(mouseX, mouseY));
	        if(DEBUG) {
			   	stroke(255.0f, 0.0f, 255.0f, 50.0f);
			   	line(pos.x, pos.y, mouseX, mouseY);
			}
	      }
	      
	      int n_c = links.size();
	      for(int i=0;i< n_c;i++) {
	        Constraint constraint = links.get(i);
	        force.add(constraint.getForce(this));
	      }
	      // The cap of f_max is applied before the drag pull is added, so the mouse drag force is
	      // never limited.
	      force.limit(f_max);
	    
	      if(drag) {
	      	PVector m_c = new PVector(mouseX, mouseY);
		    PVector m = PVector.sub(m_c, pos);
		    // Drag pulls with 500 times the pixel offset to the mouse. At 10 px away that is 5000,
		    // already equal to the whole cap on the other forces.
		    m.mult(500);
		    force.add(m);
	      }
	      if(DEBUG) {
	        // scaled(by 0.1f) acceleration as an indicator
	        stroke(0,204,0);
	        line(pos.x, pos.y, pos.x+force.x*0.1f, pos.y+force.y*0.1f);
	      }
	    }

    	public void integrateVerlet(float timestep) {	
    		// Keep the old position before pos is replaced. The previous position is the only
    		// record of velocity.
    		PVector temp = pos.get();
    		// Position Verlet: pos + (pos - pos0) + a*dt². With dt 0.03, dt² is 0.0009, so gravity
    		// (acceleration 80 at any mass) adds 0.072 px per frame to the implied velocity.
    		pos = PVector.add(pos, PVector.add(PVector.sub(pos, pos0), PVector.mult(PVector.div(force, mass), timestep*timestep)));
    		pos0 = temp;
    	}
    	
    	// pull towards (x, y); far horizontal targets pull with a tenth of the distance, upward pull is ignored
    	public PVector updateMovement(float x, float y) {
    		float diff_y = y;
    		float diff_x = x - pos.x;
    		// Horizontal pull is the raw offset up to 100 px and a tenth beyond that. 100 gives
    		// 100, but 101 drops to 10.1 and 250 gives 25.
    		if(abs(diff_x) > 100.0f) {
    			diff_x *= 0.1f;
    		}
    		// Only a target below the particle pulls. Above or level gives zero vertical pull.
    		if((diff_y - pos.y) > 0.0f) {
   		 		diff_y -= pos.y;
    		}
	    	else { 
	    		diff_y = 0.0f;
	    	}
    		return new PVector(diff_x, diff_y, 0.0f);	
    	}
    	
    }
    
    class Constraint {
    	Particle p1;
    	Particle p2;
    	int type;
    	float kspring;
    	float min;
    	float max;
    	float mid; 
        
    	/**
    	 * Debug
    	 */
    	int d_color;
    	PVector d_pt;

    	public void initRigid(Particle p1, Particle p2, float min) {
    		this.p1 = p1;
    		this.p2 = p2; 
    		this.type = RIGID;
    		this.min = min;
    		this.mid = min;
    		this.max = min;
    		kspring = 1.0f;
    		
    		/* for debug */
    		d_color = color(0,0,0);
    		d_pt = new PVector(0.0f,0.0f,0.0f);
    	}
    	
    	public void initSemiRigid(Particle p1, Particle p2, float min, float mid, float max, float kspring) {
    		this.p1 = p1;
    		this.p2 = p2; 
    		this.type = SEMI_RIGID;  
    		this.min = min;
    		this.mid = mid;
    		this.max = max;
    		this.kspring = kspring;
    		
    		/* for debug */
    		d_color = color(0,0,0);
    		d_pt = new PVector(0.0f,0.0f,0.0f);
    	}
    	
    	// force
    	public PVector getForce(Particle p1) {
    		PVector v = new PVector();
    		// check type
    		switch(type) {		
    			case RIGID: v = getRigidForce(p1);
    					break;
    			case SEMI_RIGID: v = getSemiRigidForce(p1);
    					break;
    			default: v.set(0.0f, 0.0f, 0.0f);
    					break;		
    		}
    		return v;
    	}
    	
    	public void satisfyConstraint() {
    		// check type
    		switch(type) {		
    			case RIGID: satisfyRigid();
    					break;
    			case SEMI_RIGID: satisfySemiRigid();
    					break;
    			default:
    					break;		
    		}  
    		
    	}
    	// rigid
    	public PVector getRigidForce(Particle pt) {
    		// Rigid links add no force. They are enforced only by the position relaxation in
    		// satisfyRigid.
    		return new PVector(0.0f,0.0f,0.0f);
    	}
    	
    	// semi-rigid
    	public PVector getSemiRigidForce(Particle pt) {
    		// look for other particle on the constraint
    		Particle op;
    		if (pt == p1) op = p2; 
    		else op = p1; 
    		// calculate difference to support length
    		PVector d_v = PVector.sub(pt.pos, op.pos);
    		d_v.normalize();
    		// The rest point lies at distance mid from the other particle, along the current
    		// direction. The force is kspring times the offset to it: at distance 50, mid 40 and k
    		// 10 it is 100 toward the other particle.
    		PVector pos = PVector.add(op.pos, PVector.mult(d_v, mid));
    		PVector force = PVector.sub(pos, pt.pos);
    		// spring force towards the rest length
    		force.mult(kspring);
    		return force;
    	}
    	
    	// Position Based Dynamics
    	public void satisfyRigid() {
    		// the difference of the two nodes
    		PVector d_p = PVector.sub(p1.pos, p2.pos);
    		// the current distance (could be further optimized by removing the sqrt...)
    		float d_m = d_p.mag();
    		// if the distance is different from the rigid constraint
    		if(d_m != mid) {
	    		// normalized/ difference
	    		d_p.normalize();
	    		// find the error
	    		float error = d_m - mid; 
	    		// Each end moves half the error along the link, so the distance becomes exactly
	    		// mid and the midpoint stays put. At distance 30 with mid 20 each end moves 5
	    		// inward.
	    		p1.pos.set(PVector.sub(p1.pos, PVector.div(PVector.mult(d_p, error),2)));
	    		p2.pos.set(PVector.add(p2.pos, PVector.div(PVector.mult(d_p, error),2)));
    		}
    		if(DEBUG) {
    			// visual debug
    			d_color = color(255, 0, 255);
    			d_pt.set(PVector.div(PVector.add(p1.pos, p2.pos),2.0f));
    		}
    	}
    	
    	// semi-rigid
    	public void satisfySemiRigid() {
    		// the difference of the two nodes
    		PVector d_p = PVector.sub(p1.pos, p2.pos);
    		// the current distance 
    		float d_m = d_p.mag();
    		if(DEBUG) {
	    		// visual debug
	    		float d_r = 0.0f;
	    		float d_b = 0.0f;
	    		float d_g = 0.0f;
	    		float d_len = (d_m - mid);
	    		if(d_len < 0.0f) {
	    			d_r = map(d_len, mid, min - mid, 0.0f, 255.0f);
	    		}
	    		if(d_len > 0.0f) {
	    			d_b = map(d_len, mid, max - mid, 0.0f, 255.0f);
	    		}
	    		
	    		d_color = color(d_r, d_g, d_b);
    		}
    		
    		// Inside [min, max] only the spring force acts. Outside, the distance is clamped to
    		// the nearer bound about the fixed midpoint, moving both ends equally whatever their
    		// mass.
    		if(d_m < min || d_m > max) { 
    			if(d_m < min) d_m = min;
    			if(d_m > max) d_m = max;
        		// normalized/ difference
        		d_p.normalize();
        		d_p.mult(d_m);
        		PVector m_p = PVector.div(PVector.add(p1.pos, p2.pos), 2.0f);
        		p1.pos.set(PVector.add(m_p, PVector.div(d_p, 2.0f)));
        		p2.pos.set(PVector.sub(m_p, PVector.div(d_p, 2.0f)));
    		}  

    		if(DEBUG) {
    			// visual debug
    			d_pt.set(PVector.div(PVector.add(p1.pos, p2.pos),2.0f));
    		}
    	}
    }
    
    public void mousePressed() {
    	PVector mouse = new PVector(mouseX, mouseY);
   	 
    	// check if we're grabbing the ball    	 
    	int n_b = blobs.size();
    	for(int i=0;i<n_b;i++) {
    		ParticleSystem blob = blobs.get(i);
	   		int n_p = blob.particles.size();		
	   		for(int p_i = 0;p_i < n_p; p_i++) {
	   			Particle p = blob.particles.get(p_i);
	    		// The grab radius is mass + 20 px, compared squared. Mass 1 gives 21 px, checked
	    		// against 441.
	    		if(dist2(p.pos, mouse) < sq(p.mass + 20)) { 
	    			if(mouseButton == LEFT) {
	    				p.drag = true;
	    			}
	    			// At most one particle per blob is grabbed: the first within reach.
	    			break;
	    		} 
	   		}
    	}
    	// Any mouse button turns on the follow-mouse pull, but only the left button grabs.
    	if(!follow_m) {
			follow_m = true;
		}
    }
    
    public void mouseReleased() {
    	int n_b = blobs.size();
    	for(int i=0;i<n_b;i++) {
    		ParticleSystem blob = blobs.get(i);
	   		int n_p = blob.particles.size();		
	   		for(int p_i = 0;p_i < n_p; p_i++) {
	   			Particle p = blob.particles.get(p_i);
	    		if(p.drag) {
	    			p.drag = false;
	    			// A press marks at most one particle per blob, so clearing the first marked
	    			// one is enough.
	    			break;
	    		} 
	   		}
    	}
    	follow_m = false;
    	 
    }
    
    public void keyPressed() {
    	// keys indices: 0 up, 1 left, 2 down, 3 right, read in accumulateForces.
    	if (key == CODED && keyCode == UP) {
    		keys[0] = true;
        } else if (key == CODED && keyCode == LEFT) {
        	keys[1] = true;
        } else if (key == CODED && keyCode == DOWN) {
        	keys[2] = true;
        } else if (key == CODED && keyCode == RIGHT) {
        	keys[3] = true;
        }
    	
    	// Any coded key, including the arrows, switches the AI off. It never switches it back on.
    	if(key == CODED && enable_ai) {
    		enable_ai = !enable_ai;
    	}
    	if(key == 'g') {
    		enable_gravity = !enable_gravity;
    	}
    	
    	if(key == 'l') {
    		d_lock1 = !d_lock1;
    	}	
    	
    	if(key == 'd') {
    		DEBUG = !DEBUG;
    	}
    	
    	if(key == 'm') {
    		enable_metaball = !enable_metaball;
    	}
    	
    	if(key == 'a') {
    		int n_b = blobs.size();
        	for(int i=0;i<n_b;i++) {
        		ParticleSystem blob = blobs.get(i);
        		blob.mb_size -= 10;
        	}
    	}
    	if(key == 's') {
    		int n_b = blobs.size();
        	for(int i=0;i<n_b;i++) {
        		ParticleSystem blob = blobs.get(i);
        		blob.mb_size += 10;
        	}
    	}
    	if(key == 'z') {
    		int n_b = blobs.size();
        	for(int i=0;i<n_b;i++) {
        		ParticleSystem blob = blobs.get(i);
        		blob.mb_thresh -= 10;
        	}
    	}
    	if(key == 'x') {
    		int n_b = blobs.size();
        	for(int i=0;i<n_b;i++) {
        		ParticleSystem blob = blobs.get(i);
        		blob.mb_thresh += 10;
        	}
    	}
    	if(key == 'f') {
    		show_fps = !show_fps;
    	}
    	
    	
    	if(key == 'q') {
    		enable_ai = !enable_ai;
    	}
    	
    	if(key == ' ') {
    		// Clears all blobs. The number keys then add new ones to the fresh list.
    		blobs = new ArrayList<ParticleSystem>();
    	}
    	
    	if(key == '1') {
    		addVerletBlob(10, 10, 15, 20, 10, width/2, height/2, 1, 40, 300, 300);
    	}
    	
    	if(key == '2') {
    		addVerletBlob(10, 20, 30, 40, 10, width/2, height/2, 1, 140, 300, 300);
    	}

    	if(key == '3') {
    		addBracedBlob(10, 10, 15, 18, 10, width/2, height/2, 1, 40, 300, 300);
    	}
    	
    	if(key == '4') {
    		addBracedBlob(10, 20, 30, 35, 10, width/2, height/2, 1, 140, 300, 300);
    	}
    	
    	if(key == '5') {
    		addTarBlob(10, 5, 20, 40, 10, width/2, height/2, 1, 60, 300, 300);
    	}
    	
    	if(key == '6') {
    		addTarBlob(10, 10, 40, 80, 10, width/2, height/2, 1, 240, 300, 300);
    	}
    	if(key == '7') {
    		enable_metaball = false;
    		addVerletBlob(30, 80, 120, 150, 10, width/2, height/2, 1, 40, 300, 300);
    	}
    	
    	if(key == '8') {
    		enable_metaball = false;
    		addBracedBlob(20, 80, 120, 150, 10, width/2, height/2, 1, 40, 300, 300);
    	}

    	if(key == '9') {
    		enable_metaball = false;
    		addSkinnedBlob(60, 100, 120, 10, 10, width/2, height/2, 1, 40, 300, 300);
    	}
    	
    	if(key == '0') {
    		enable_metaball = false;
    		addTarBlob(40, 20, 100, 300, 10, width/2, height/2, 1, 40, 300, 300);
    	}
    	
    	
    	
    }
    public void keyReleased() {
    	if (key == CODED && keyCode == UP) {
    		keys[0] = false;
        } else if (key == CODED && keyCode == LEFT) {
        	keys[1] = false;
        } else if (key == CODED && keyCode == DOWN) {
        	keys[2] = false;
        } else if (key == CODED && keyCode == RIGHT) {
        	keys[3] = false;
        }
    }
    
    public PVector vmin(PVector v1, PVector v2) {
    	return new PVector(min(v1.x,v2.x), min(v1.y,v2.y), min(v1.z,v2.z));
    }
    public PVector vmax(PVector v1, PVector v2) {
    	return new PVector(max(v1.x,v2.x), max(v1.y,v2.y), max(v1.z,v2.z));
    }
    public float dist2(PVector v1, PVector v2) {
    	return (v1.x-v2.x)*(v1.x-v2.x)+(v1.y-v2.y)*(v1.y-v2.y)+(v1.z-v2.z)*(v1.z-v2.z);
    }
    public void addTest1P() {
		ParticleSystem blob = new ParticleSystem (t_size, 30 , 30);
		Particle p1 = blob.addParticle (200, 300,  100, 40);
		blob.addConstraint(p1, p1, 100, 150, 200, 10);	  			
		blob.setSize (100);
		blobs.add(blob);
    }
    public void addTest2P() {
		ParticleSystem blob = new ParticleSystem (t_size, 30 , 30);
		Particle p1 = blob.addParticle (200, 300,  100, 40);
		Particle p2 = blob.addParticle (400, 300,  100, 40);
		blob.addConstraint(p1, p2, 100, 150, 200, 10);	
		blob.setSize (100);
		blobs.add(blob);
	}
	public void addTest3P() {
		ParticleSystem blob = new ParticleSystem (t_size, 30 , 30);
		Particle p1 = blob.addParticle (300, 300,  20, 40);
		Particle p2 = blob.addParticle (340, 300,  20, 40);
		Particle p3 = blob.addParticle (320, 330,  20, 40);
		blob.addConstraint(p1, p2, 40, 80, 100, 10);	
		blob.addConstraint(p1, p3, 40, 80, 100, 10);	
		blob.addConstraint(p3, p2, 40, 80, 100, 10);	
		blob.setSize (100);
		blobs.add(blob);
	}
    /*
     *     subdiv              -         num vertices around center vertex
     *     minRadius       -         min length of rubberband centerbones
     *     radius            -         "normal" length of rubberband centerbones
     *     maxRadius      -         max length of rubberband centerbones
     *     k                      -         elasticity of rubberband centerbones  
     *     cx                 -         initial center x 
     *     cy                 -         initial center y 
     *     vertexRadius  -        physical radius of vertices 
     *     mc                 -         metaball center constant 
     *     mv                 -         metaball vertices constant 
     *     bt                   -         metaball blob threshold
     */
    public void addVerletBlob (int subdiv, float minRadius, float radius, float maxRadius, float k, 
        		      float cx, float cy, float vertexRadius, float mc, int mv, int bt ) 
    {
      float deltaA = TWO_PI / subdiv;
      // Chord between neighbouring ring vertices, 2r·sin(π/n). For subdiv 10 and radius 15:
      // 30·sin(0.314) = 9.27.
      float deltaR = 2*radius*sin (deltaA/2);
      ParticleSystem blob = new ParticleSystem (t_size, mv, bt);
    
      // mass takes vertexRadius and rad takes mc, so mc is the strength of each particle in the
      // metaball field. mv and bt become the blob's metaball size and threshold.
      Particle p1 = blob.addParticle (cx, cy, vertexRadius, mc);
		
      Particle[]  pts = new Particle [subdiv];
      for (int i = 0; i < subdiv; i++) {
    	float a = i * deltaA;
    	pts[i] = blob.addParticle (cx + radius*cos (a), cy + radius*sin (a), 
    				 vertexRadius, mc);
      }
      for (int i = 0; i < subdiv; i++) {
        int i2 = (i + 1) % subdiv;
        // Ring links may stretch or shrink 10% around the chord. Spokes to the centre use the
        // given min, rest and max radius.
        blob.addConstraint (pts[i], pts[i2], 0.9f*deltaR, deltaR, 1.1f*deltaR, k);
        blob.addConstraint (pts[i], p1, minRadius, radius, maxRadius, k);
      }
      // For min 10 and max 20 the marked square is 25 px each way.
      blob.setSize (0.5f*minRadius + maxRadius);
      blobs.add (blob);
    }
    
    /*
     *     subdiv              -         num vertices around center vertex
     *     minRadius       -         min length of rubberband centerbones
     *     radius            -         "normal" length of rubberband centerbones
     *     maxRadius      -         max length of rubberband centerbones
     *     k                      -         elasticity of rubberband centerbones
     *     cx                 -         initial center x 
     *     cy                 -         initial center y 
     *     vertexRadius  -        physical radius of vertices 
     *     mc                 -        metaball center constant 
     *     mv                 -        metaball vertices constant 
     *     bt                   -        metaball blob threshold
     */
    public void addBracedBlob (int subdiv, float minRadius, float radius, float maxRadius, float k,
        		     float cx, float cy, float vertexRadius, float mc, int mv, int bt) {
      float deltaA = TWO_PI / subdiv;
      float deltaR1 = 2*radius*sin (deltaA/2);
      // Chord to the vertex three steps along the ring, 2r·sin(3π/n). For subdiv 10 and radius 15
      // it is about 24.3.
      float deltaR2 = 2*radius*sin (deltaA*3/2);
      ParticleSystem blob = new ParticleSystem (t_size, mv, bt);
    
      Particle start = blob.addParticle (cx, cy, vertexRadius, mc);
    
      Particle[]  pts = new Particle [subdiv];
      for (int i = 0; i < subdiv; i++) {
        float a = i * deltaA;
        pts[i] = blob.addParticle (cx + radius*cos (a), cy + radius*sin (a),
        			       vertexRadius, mc);
      }
      for (int i = 0; i < subdiv; i++) {
        int i2 = (i + 1) % subdiv;
        int i3 = (i + 3) % subdiv;
        // neighbour, brace to the third vertex along the ring, and spoke to the center
        blob.addConstraint (pts[i], pts[i2], deltaR1*0.1f, deltaR1, deltaR1*2.1f, k);
        // Braces can compress to a tenth of the neighbour chord before the hard limit applies.
        blob.addConstraint (pts[i], pts[i3], deltaR1*0.1f, deltaR2, deltaR2*2.1f, k);
        blob.addConstraint (pts[i], start, minRadius, radius, maxRadius, k);
      }
      blob.setSize (0.5f*minRadius + maxRadius);
      blobs.add (blob);
    }
    
    /*
     *     subdiv              -         num vertices on each ring
     *     minRadius       -         radius of the inner ring
     *     maxRadius      -         radius of the outer ring
     *     k                      -         elasticity of the ring springs  
     *     k2                    -         elasticity of the inner ring/center springs  
     *     cx                 -         initial center x 
     *     cy                 -         initial center y 
     *     vertexRadius  -        physical radius of vertices 
     *     mc                 -         metaball center constant 
     *     mv                 -         metaball vertices constant 
     *     bt                   -         metaball blob threshold 
     */
    
    public void addSkinnedBlob (int subdiv, float minRadius, float maxRadius, float k, float k2,
        		      float cx, float cy, float vertexRadius, float mc, int mv, int bt) {
      float deltaA = TWO_PI / subdiv;
      float deltaR1 = 2*maxRadius*sin (deltaA/2);
      float deltaR2 = 2*minRadius*sin (deltaA/2);
      // Radial gap between the rings, used as rest length for both the straight and the diagonal
      // ring-to-ring links.
      float deltaR3 = maxRadius - minRadius;
    
      ParticleSystem blob = new ParticleSystem (t_size, mv, bt);
      Particle start = blob.addParticle (cx, cy, vertexRadius, mc);
    
      // Interleaved layout: outer vertices at even indices and inner ones at odd indices, both at
      // the same angle.
      Particle[]  pts = new Particle [subdiv*2];
      for (int i = 0; i < subdiv; i++) {
        float a = i * deltaA;
        float mxCosA = maxRadius*cos (a);
        float mxSinA = maxRadius*sin (a);
        float mnCosA = minRadius*cos (a);
        float mnSinA = minRadius*sin (a);
        pts[i*2+0] = blob.addParticle (cx + mxCosA, cy + mxSinA, vertexRadius, mc);
        pts[i*2+1] = blob.addParticle (cx + mnCosA, cy + mnSinA, vertexRadius, mc);
      }
      for (int i = 0; i < subdiv; i++) {
        int i2 = (i + 1) % subdiv;
        int two_i = i*2; 
        int two_i2 = i2*2; 
        int two_i3 = two_i + 1;
        int two_i4 = two_i2 + 1;
        //outer ring    
        blob.addConstraint (pts[two_i], pts[two_i2], 0.9f*deltaR1, deltaR1, 1.1f*deltaR1, k);
        //inner ring
        blob.addConstraint (pts[two_i3], pts[two_i4], 0.9f*deltaR2, deltaR2, 1.1f*deltaR2, k);
        //outer/inner ring springs
        blob.addConstraint (pts[two_i], pts[two_i3], 0.9f*deltaR3, deltaR3, 1.1f*deltaR3, k);
        blob.addConstraint (pts[two_i], pts[two_i4], 0.9f*deltaR3, deltaR3, 1.1f*deltaR3, k);
        //inner blob/center constraint
        blob.addConstraint (pts[two_i3], start, minRadius*0.2f, minRadius*1.5f, minRadius*2.1f, k2);
      }
      // For subdiv 60 and outer radius 120 the chord is about 12.56, so size is 0.2·60·12.56 ≈
      // 151.
      blob.setSize (0.2f*subdiv*deltaR1);
      blobs.add(blob);
    }
    
    
    /*
     *     subdiv              -         num vertices on the ring
     *     minRadius       -         min length of the cross springs
     *     radius            -         radius of the ring
     *     maxRadius      -         max length of the cross springs
     *     k                      -         elasticity of the springs  
     *     cx                 -         initial center x 
     *     cy                 -         initial center y 
     *     vertexRadius  -        physical radius of vertices 
     *     mc                 -         metaball center constant 
     *     mv                 -         metaball vertices constant 
     *     bt                   -         metaball blob threshold 
     */
    public void addTarBlob (int subdiv, float minRadius, float radius, float maxRadius, float k,
            		  float cx, float cy, float vertexRadius, float mc, int mv, int bt) {
		  float deltaA = TWO_PI / subdiv;
		  float deltaR1 = 2*radius*sin (deltaA/2);
		  // The same chord formula, applied to the second neighbour: 2r·sin(2π/n).
		  float deltaR2 = 2*radius*sin (deltaA*2/2);
		    
		  ParticleSystem blob = new ParticleSystem (t_size, mv, bt);
		
		  Particle[]  pts = new Particle [subdiv];
		  for (int i = 0; i < subdiv; i++) {
		    float a = i * deltaA;
		    pts[i] = blob.addParticle (cx + radius*cos (a), cy + radius*sin (a), vertexRadius, mc);
		  }
		
		  for (int i = 0; i < subdiv; i++) {
			int i2 = (i + 1) % subdiv;
			int i3 = (i + 2) % subdiv;
			blob.addConstraint (pts[i], pts[i2], 0.8f*deltaR1, deltaR1, 1.2f*deltaR1, k);
			blob.addConstraint (pts[i], pts[i3], 0.1f*deltaR1, deltaR2, 2.1f*deltaR2, k);
			// Cross springs run from the first half of the ring to the vertex half a ring on, with
			// a rest length of one diameter. A tar blob has no centre particle.
			if (i < subdiv/2)  
				blob.addConstraint(pts[i], pts[i + subdiv/2], minRadius, radius*2, maxRadius, k);
		  }
		  // For subdiv 10 and radius 20 the chord is about 12.36, so size is about 99.
		  blob.setSize (deltaR1*8);
		  blobs.add (blob);
    }
    
	public static void main(String args[]) {
    	String[] appletArgs = {"BlobFamily"};
    	// Extra command-line arguments are passed on after the sketch name.
    	if(args != null)
    		PApplet.main(concat(appletArgs, args));
    	else PApplet.main(appletArgs);
	}
}
