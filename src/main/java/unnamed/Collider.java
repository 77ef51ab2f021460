package unnamed;

// Performs SAT collision detection between two bodies (or shapes).
// Produces one- or two-point contact manifolds.
public final class Collider {
    //shared work vectors
    private static Vec2 
             tmpVecA=new Vec2(),
             tmpVecB=new Vec2(),
             tmpVecC=new Vec2(),
             tmpVecD=new Vec2(),
             tmpVecE=new Vec2(),
             tmpVecF=new Vec2(),
             bestContact=new Vec2(),
             resultVec=new Vec2(),
             clipVec=new Vec2(),
             axisVec=new Vec2();
    
    //whether the best axis came from the first body's normals
    private static boolean bestIsFirst=false;
    //separation along the best axis found so far
    private static int bestScore=0;
    /**
     * Static scratch state shared by every call: this class is not re-entrant and not thread-safe,
     * and returned vectors are overwritten by the next call.
     */
    private static Vec2[] bestA=new Vec2[2], bestB=new Vec2[2], segment=new Vec2[2];
    private static int[] indexA=new int[2], indexB=new int[2];
    //normals used for a segment or a point
    private static Vec2[] workNormals=new Vec2[]{ new Vec2(), new Vec2() };        
    private static Vec2[] normalsFirst, normalsSecond;
    // Computes a contact manifold (normal, depth and points) between
    // the two given bodies.
    public static Manifold collideBodies(Body bodyA, Body bodyB) {
        //check if the broadphase has disabled this contact for some reason
        Manifold manifold=bodyA.findManifold(bodyB);
        // A disabled manifold means the pair is skipped; null is returned and the stored manifold
        // is left untouched.
        if(manifold!=null&&manifold.disabled) return null;
	//check which methods to use
        if(bodyA.shape.vertices.length>1) {
            if(bodyB.shape.vertices.length>1) return collidePolygons(bodyA, 0, bodyB, 0, manifold);
            else return collidePolygonCircle(bodyA, 0, bodyB, 0, manifold);
        }else{
            // collidePolygonCircle expects the multi-vertex shape first, so the bodies are swapped here;
            // its manifold then lists B first.
            if(bodyB.shape.vertices.length>1) return collidePolygonCircle(bodyB, 0, bodyA, 0, manifold);
            else return collideCircles(bodyA, 0, bodyB, 0, manifold);    
        }        
    }
    // Generates a manifold for the given child shapes
    public static Manifold collideShapes(Body bodyA, int shapeA, Body bodyB, int shapeB) {
        //check if the broadphase has disabled this contact for some reason
        Manifold manifold=bodyA.findManifoldAt(shapeA, bodyB, shapeB);
        if(manifold!=null&&manifold.disabled) return null;
        //check whether each shape has more than one vertex
        boolean multiA, multiB;
        // For compound shapes, the vertex count of the chosen child decides which routine runs,
        // not the whole shape's count.
        if(bodyA.shape instanceof CompoundShape) multiA=((CompoundShape)bodyA.shape).children[shapeA].vertices.length>1;
        else multiA=bodyA.shape.vertices.length>1;
        if(bodyB.shape instanceof CompoundShape) multiB=((CompoundShape)bodyB.shape).children[shapeB].vertices.length>1;
        else multiB=bodyB.shape.vertices.length>1;
        //check which methods to use
        if(multiA) {
            if(multiB) return collidePolygons(bodyA, shapeA, bodyB, shapeB, manifold);
            else return collidePolygonCircle(bodyA, shapeA, bodyB, shapeB, manifold);
        }else{
            if(multiB) return collidePolygonCircle(bodyB, shapeB, bodyA, shapeA, manifold);
            else return collideCircles(bodyA, shapeA, bodyB, shapeB, manifold);    
        }        
    }    
    // Collides bodyA with segment index of the landscape
    protected static Manifold collideSegment(Body bodyA, Landscape landscape, int index) {
        //check if the broadphase has disabled this contact for some reason, or if it is new
        Manifold manifold=landscape.findManifold(bodyA, 0, index);
        if(manifold!=null&&manifold.disabled) return null;
        //check if multiple vertices
    	Manifold result;
        if(bodyA.shape.vertices.length>1) {
            result=collidePolygonSegment(bodyA, 0, landscape.getBody(), index, landscape.starts[index], landscape.ends[index], landscape.mode[index], manifold);
        }else result=collideCircleSegment(bodyA, 0, landscape.getBody(), index, landscape.starts[index], landscape.ends[index], landscape.mode[index], manifold);
        //change the contact, if necessary
        if(result!=manifold) landscape.setManifold(result);
        //make sure any old manifold will be re-enabled
        if(result==null&&manifold!=null) manifold.disabled=false;
        return result;
    }
    // Collides child childShapeA of bodyA with segment index of the landscape
    protected static Manifold collideSegmentAt(Body bodyA, int childShapeA, Landscape landscape, int index) {
        //check if the broadphase has disabled this contact for some reason, or if it is new
        Manifold manifold=landscape.findManifold(bodyA, childShapeA, index);
        if(manifold!=null&&manifold.disabled) return null;
        //check whether the shape has more than one vertex
        boolean multiA;
        if(bodyA.shape instanceof CompoundShape) multiA=((CompoundShape)bodyA.shape).children[childShapeA].vertices.length>1;
        else multiA=bodyA.shape.vertices.length>1;
        //check if multiple vertices
        Manifold result;
        if(multiA) {
            result=collidePolygonSegment(bodyA, childShapeA, landscape.getBody(), index, landscape.starts[index], landscape.ends[index], landscape.mode[index], manifold);
        }else result=collideCircleSegment(bodyA, childShapeA, landscape.getBody(), index, landscape.starts[index], landscape.ends[index], landscape.mode[index], manifold);
        //change the contact, if necessary
        if(result!=manifold) landscape.setManifold(result);
        //make sure any old manifold will be re-enabled
        if(result==null&&manifold!=null) manifold.disabled=false;
        return result;
    }    
    // Builds the unit vector perpendicular to the given segment of the landscape.  If the
    // point (x, y) lies between the segment's endpoints and the point (prevX, prevY)
    // lies on the other side of the segment's line, returns that vector scaled by the
    // first point's offset from the line, else null.
    protected static Vec2 findSeparatingAxis(Landscape landscape, int index, int x, int y, int prevX, int prevY) {
    	//collect local variables
        segment[0]=landscape.starts[index]; segment[1]=landscape.ends[index];
        //build a unit vector perpendicular to the segment
        tmpVecF.set(segment[1]); tmpVecF.subtract(segment[0]);
        tmpVecF.normalize(); tmpVecF.perpendicular();
        tmpVecB.set(x, y); tmpVecC.set(prevX, prevY);
        bestScore=Integer.MIN_VALUE;
        //positions along the segment
        long projA = (((long)tmpVecF.x*segment[0].y-(long)tmpVecF.y*segment[0].x)>>12);
        long projB = (((long)tmpVecF.x*segment[1].y-(long)tmpVecF.y*segment[1].x)>>12);
        long proj1 = (((long)tmpVecF.x*tmpVecB.y-(long)tmpVecF.y*tmpVecB.x)>>12);
        long sideA = projA - proj1;
        long sideB = projB - proj1;
        //the first point must lie strictly between the segment's endpoints
        if((sideA>0&&sideB<0)||(sideA<0&&sideB>0)) {
            //offsets from the segment's line
            long proj2 = (((long)tmpVecF.x*segment[0].x+(long)tmpVecF.y*segment[0].y)>>12);
            long projFirst = (((long)tmpVecF.x*tmpVecB.x+(long)tmpVecF.y*tmpVecB.y)>>12);
            long proj3 = (((long)tmpVecF.x*tmpVecC.x+(long)tmpVecF.y*tmpVecC.y)>>12);
            long offsetFirst = projFirst - proj2;
            long offsetSecond = proj3 - proj2;
            //the second point must be clearly on the other side
            if((offsetFirst>0&&offsetSecond< -32)||(offsetFirst<0&&offsetSecond>32)) {
                // The returned vector is the shared tmpVecF, so it is overwritten by the next call
                // that uses it.
                tmpVecF.scaleFixed(offsetFirst);
                return tmpVecF;
            }
        }
        return null;
    }
    // Finds the axis of least penetration of the point (x, y) into the body, scaled by
    // the separation, or null if the point is outside the body.
    protected static Vec2 findVertexAlong(Body body, int x, int y) {
    	if(body.shape.vertices.length>1){
            Vec2[] bodyVertices=body.worldVertices();
            Vec2[] worldNormals=body.worldNormals();
            // The point stands for the second set, and workNormals supplies the normal used as its
            // tolerance.
            normalsFirst=body.normals; normalsSecond=workNormals;
            tmpVecB.set(x, y);
            //search for the face with the least penetration        
            bestScore=Integer.MIN_VALUE;
            for(int i=0;i<worldNormals.length;i++) {
                long sep=separationWithOffset(bodyVertices, 0, bodyVertices.length, tmpVecB, 0, 0, worldNormals[i]);
                // A negative separation means the point is outside this face, so there is no
                // contact.
                if(sep<0) return null; //early termination
                if(sep<bestScore || bestScore==Integer.MIN_VALUE) {
                    bestContact.set(worldNormals[i]);
                    bestScore=(int)sep;
                }
            }
            tmpVecC.set(body.toWorld(body.shape.offset));
            // tmpVecB still holds (x, y) here, because separationWithOffset does not touch the
            // shared vectors.
            tmpVecA.setDifference(tmpVecB, tmpVecC);
            // The axis is flipped so it points from the point back toward the shape offset.
            if(((long)bestContact.x*tmpVecA.x+(long)bestContact.y*tmpVecA.y)>>12>0) bestContact.scale(-1);
            bestContact.scaleFixed(bestScore);
            return bestContact;
        } else {
            //circles
            tmpVecE.x=body.position.x; tmpVecE.y=body.position.y;
            tmpVecE.x -= x; tmpVecE.y -= y;
            int len = tmpVecE.length();
            // A circle reports a hit only when the point is within the radius. A point exactly at
            // the centre gives zero length and is treated as no hit, since no direction can be
            // formed.
            return ((len - ((Shape)body.shape).radius) <= 0 && len !=0) ? tmpVecE : null;
        }
    }
    // Performs a collision check when both bodies have single vertices
    private static Manifold collideCircles(Body bodyA, int shapeA, Body bodyB, int shapeB, Manifold manifold) {
    	tmpVecE.x=bodyA.position.x; tmpVecE.y=bodyA.position.y;
        tmpVecE.subtract(bodyB.position);
    	//find the separation, compensating for shape radii
        //grab the appropriate data
        Shape shapeDataA, shapeDataB;
        int startA, startB;
        if(bodyA.shape instanceof CompoundShape) {
        	CompoundShape comp=(CompoundShape)bodyA.shape;        	
            shapeDataA=comp.children[shapeA];
            startA=comp.vertexStart[shapeA];
        }else{ shapeDataA=bodyA.shape; startA=0; }
        if(bodyB.shape instanceof CompoundShape) {
        	CompoundShape comp=(CompoundShape)bodyB.shape;
            shapeDataB=comp.children[shapeB];
            startB=comp.vertexStart[shapeB];
        }else { shapeDataB=bodyB.shape; startB=0; }
        long dotA=((long)bodyA.normals[startA].x*tmpVecE.x+(long)bodyA.normals[startA].y*tmpVecE.y)>>12;
        long dotB=((long)bodyB.normals[startB].x*tmpVecE.x+(long)bodyB.normals[startB].y*tmpVecE.y)>>12;        
        int dist=tmpVecE.length();
        int len=dist;
        int lenDiv=dist;
        // Coincident centres give no direction and would divide by zero below, so no contact is
        // reported.
        if(dist==0) return null;
        // The normals' projections widen the allowed gap, and the value is clamped so it is never
        // negative.
        long offset = Math.max(((-dotA + dotB)<<12)/lenDiv, 0);
        int total=lenDiv-shapeDataA.radius-shapeDataB.radius;        
        // total is the gap between the circles after subtracting both radii; a contact is kept
        // only when the gap is no more than offset.
        if(total>offset) return null;
        //we have a contact!
        tmpVecE.setLength(len);
        tmpVecB.set(bodyA.position);
        // The contact point sits on A's surface, radius A back from A's centre along the
        // centre-to-centre direction.
        tmpVecB.addScaled(tmpVecE, -shapeDataA.radius);
        //get the manifold on which to store contact data
        Manifold result=obtainManifold(manifold,tmpVecE, bodyA, shapeA, bodyB, shapeB);
        // The depth is the negated gap, so overlapping circles give a positive depth.
        result.addPoint(tmpVecB, -total, true);
        return result;
    }
    // Applies a basic SAT collision test, projecting vertices onto face normals for two bodies.
    // This method doesn't keep track of the distance between objects.  If the objects
    // aren't touching it returns null, but they may still be quite a ways apart.
    private static Manifold collidePolygonCircle(Body bodyA, int shapeA, Body bodyB, int shapeB, Manifold manifold) {
    	//build world, local, and score vectors
    	Vec2[] bodyVertices=bodyA.worldVertices();
    	Vec2[] worldNormals=bodyA.worldNormals();
        normalsFirst=bodyA.normals; normalsSecond=bodyB.normals;
        int startA, endA, startNorm, endNorm;
        Shape shapeDataA;
        if(bodyA.shape instanceof CompoundShape) {
        	CompoundShape comp=(CompoundShape)bodyA.shape;
            shapeDataA=comp.children[shapeA];
            // Compound child ranges run from vertexStart[i] to vertexStart[i+1], so these arrays
            // need one extra entry at the end.
            startA=comp.vertexStart[shapeA]; endA=comp.vertexStart[shapeA+1];
            startNorm=comp.normalStart[shapeA]; endNorm=comp.normalStart[shapeA+1];
        } else {
            shapeDataA=bodyA.shape; 
            startA=0; endA=shapeDataA.vertices.length; 
            startNorm=0; endNorm=worldNormals.length;
        }
        //grab the appropriate data
        int startB;
        Shape shapeDataB;
        if(bodyB.shape instanceof CompoundShape) {
        	CompoundShape comp=(CompoundShape)bodyB.shape;
            shapeDataB=comp.children[shapeB];
            startB=comp.vertexStart[shapeB];
        } else { shapeDataB=bodyB.shape; startB=0; }        
        //assume overlapping to find the best separating axis
    	bestScore=Integer.MIN_VALUE;
    	for(int i=startNorm;i<endNorm;i++) {
            //test for overlap along each face normal
            long sep = separationWithOffset(bodyVertices, startA, endA, bodyB.position, shapeDataB.radius, startB, worldNormals[i]);
            if(sep==Integer.MIN_VALUE) return null; //overlap failed
            //it overlaps, record this separation if it is more shallow than the previous min
            if(sep<bestScore || bestScore==Integer.MIN_VALUE) {
                bestContact.set(worldNormals[i]);
                bestScore=(int)sep;
            }
    	}
        //axis along the closest point
        int len=bodyB.shape.margin + bodyA.shape.margin;
        boolean hasContact=false;
        for(int i=startA;i<endA;i++) {
    		tmpVecE.setDifference(bodyVertices[i], bodyB.position);
            int dist=tmpVecE.length();
    		if(dist<len) {
    			len=dist; clipVec.set(tmpVecE); hasContact=true;
    		}
    	}
        if(hasContact) {
            clipVec.normalize();
            long sep = separationWithOffset(bodyVertices, startA, endA, bodyB.position, shapeDataB.radius, startB, clipVec);
            if(sep==Integer.MIN_VALUE) return null; //overlap failed
            // The vertex axis wins even when it is up to 256 units worse than the best face, which
            // favours it for corner contacts.
            if(sep<bestScore+256 || bestScore==Integer.MIN_VALUE) {
                bestContact.set(clipVec); bestScore=(int)sep;
            }
        }        
        //make sure the normal points from the second body towards the first
        tmpVecB.set(bodyA.toWorld(shapeDataA.offset)); 
        tmpVecC.set(bodyB.toWorld(shapeDataB.offset));
        tmpVecA.setDifference(tmpVecC, tmpVecB);
        // Flip the normal so it points from the second body toward the first, judged by the shape
        // offsets.
        if(((long)bestContact.x*tmpVecA.x+(long)bestContact.y*tmpVecA.y)>>12>0) bestContact.scale(-1);
        resultVec.x=bestContact.x; resultVec.y=bestContact.y;
        Manifold result=obtainManifold(manifold, resultVec, bodyA, shapeA, bodyB, shapeB);
        //find the element that is most nearly facing down the normal
        int supports=selectTwoSupports(bodyVertices, startA, endA, bestContact, bestA, indexA);
        return finishSinglePoint(result, bodyB, shapeDataB, bestContact, supports);
    }
    // Applies a more complex (more computationally intensive) SAT
    // collision test for two bodies.
    private static Manifold collidePolygons(Body bodyA, int shapeA, Body bodyB, int shapeB, Manifold manifold) {
        //build world & local arrays
        final Vec2[] bodyVertexA=bodyA.worldVertices(),
                     bodyVertexB=bodyB.worldVertices(), 
                     normalsA=bodyA.worldNormals(),
                     normalsB=bodyB.worldNormals();
    	normalsFirst=bodyA.normals; normalsSecond=bodyB.normals;
        //grab the appropriate data
        int startVertA, endVertA, startNormA, endNormA, startVertB, endVertB, startNormB, endNormB;
        Shape shapeDataA, shapeDataB;
    	if(bodyA.shape instanceof CompoundShape) {
        	CompoundShape comp=(CompoundShape)bodyA.shape;
            shapeDataA=comp.children[shapeA];
            startVertA=comp.vertexStart[shapeA]; endVertA=comp.vertexStart[shapeA+1];
            startNormA=comp.normalStart[shapeA]; endNormA=comp.normalStart[shapeA+1];
        } else {
            shapeDataA=bodyA.shape;
            startVertA=0; endVertA=shapeDataA.vertices.length; 
            startNormA=0; endNormA=normalsA.length;
        }
    	if(bodyB.shape instanceof CompoundShape) {
            CompoundShape comp=(CompoundShape)bodyB.shape;
            shapeDataB=comp.children[shapeB];
            startVertB=comp.vertexStart[shapeB]; endVertB=comp.vertexStart[shapeB+1];
            startNormB=comp.normalStart[shapeB]; endNormB=comp.normalStart[shapeB+1];
        } else { 
            shapeDataB=bodyB.shape;
            startVertB=0; endVertB=shapeDataB.vertices.length; 
            startNormB=0; endNormB=normalsB.length;
        }
    	//assume overlapping to find the best separating axis
    	bestScore=Integer.MIN_VALUE;
        // Among axes with shallow separation (below 320), the one most perpendicular to the line
        // between the positions is preferred, which keeps the axis choice steady when contact is
        // light.
        long mostPerpendicular=0; //track which axis is maximally perpendicular to the collision
        // The reference direction used for the tie-break is the delta between the two bodies'
        // positions.
        axisVec.setDifference(bodyA.position, bodyB.position);
        //test for separation along the normals of the two bodies
    	for(int i=startNormA;i<endNormA;i++) {            
    		long sep = separationAlongNormal(bodyVertexA, startVertA, endVertA, bodyVertexB, startVertB, endVertB, normalsA[i]);
    		if(sep==Integer.MIN_VALUE) return null; //no overlap
                else if(sep>=bestScore&&bestScore!=Integer.MIN_VALUE) { //not better than the previous
                    if(sep<320){ //on the edge of falling apart
                        long perpendicularity=Math.abs(((long)normalsA[i].x*axisVec.y-(long)normalsA[i].y*axisVec.x)>>12);
                        if(perpendicularity>=mostPerpendicular) {
                            bestContact.set(normalsA[i]);
                            mostPerpendicular=perpendicularity; bestScore=(int)sep;
                            bestIsFirst=true;
                        }
                    }
            	}else if(sep<320){
                    long perpendicularity=Math.abs(((long)normalsA[i].x*axisVec.y-(long)normalsA[i].y*axisVec.x)>>12);
                    if(perpendicularity>=mostPerpendicular) {
                    	bestContact.set(normalsA[i]);
                        bestScore=(int)sep;
                        mostPerpendicular=perpendicularity;
                        bestIsFirst=true;
                    }
            	}else{
                    bestContact.set(normalsA[i]);
                    bestScore=(int)sep;
                    bestIsFirst=true;
                }
    	}
    	for(int i=startNormB;i<endNormB;i++) {
    		long sep=separationAlongNormal(bodyVertexA, startVertA, endVertA, bodyVertexB, startVertB, endVertB, normalsB[i]);
    		if(sep==Integer.MIN_VALUE) return null; //no overlap
                else if(sep<bestScore) {
                    if(sep<320){ //on the edge of falling apart
                        long perpendicularity=Math.abs(((long)normalsB[i].x*axisVec.y-(long)normalsB[i].y*axisVec.x)>>12);
                        if(perpendicularity>=mostPerpendicular) {
                            bestContact.set(normalsB[i]);
                            mostPerpendicular=perpendicularity;
                            bestScore=(int)sep;
                            bestIsFirst=false;
                        }
                    }else{
                        bestContact.set(normalsB[i]);
                        bestScore=(int)sep;
                        bestIsFirst=false;
                    }
            	}else if(sep<320){
                    long perpendicularity=Math.abs(((long)normalsB[i].x*axisVec.y-(long)normalsB[i].y*axisVec.x)>>12);
                    if(perpendicularity>=mostPerpendicular) {
                        bestContact.set(normalsB[i]);
                        bestScore=(int)sep;
                        mostPerpendicular=perpendicularity;
                        bestIsFirst=false;
                    }
            	}
    	}
        
        //make sure the normal points from the second body towards the first
        tmpVecB.set(bodyA.toWorld(shapeDataA.offset)); 
        tmpVecC.set(bodyB.toWorld(shapeDataB.offset));
        tmpVecA.setDifference(tmpVecC, tmpVecB);
        if(((long)bestContact.x*tmpVecA.x+(long)bestContact.y*tmpVecA.y)>>12>0) bestContact.scale(-1);
        //select the first body's reference vertex        
        int supportsA=selectTwoSupports(bodyVertexA, startVertA, endVertA, bestContact, bestA, indexA);
        // After the flip, bestContact points the other way, for B's support search. resultVec then
        // undoes the flip so the manifold normal keeps the first orientation.
        bestContact.scale(-1);        
        //select the second's support edge/vertex
        int supportsB=selectTwoSupports(bodyVertexB, startVertB, endVertB, bestContact, bestB, indexB);
        // Vertex against vertex gives a fresh two-point Manifold that comes neither from the pool
        // nor from the manifold passed in.
        if(supportsA==1&&supportsB==1) return new Manifold(bestA[0], bestB[0], bodyA, bodyB);
        //clip supports to find the contact point
        resultVec.x=bestContact.x; resultVec.y=bestContact.y; resultVec.scale(-1);
        Manifold result=obtainManifold(manifold,resultVec,bodyA,shapeA, bodyB, shapeB);
        return fillManifoldPoints(result, bestContact, supportsA, supportsB,
                bodyVertexA, startVertA, endVertA, bodyVertexB, startVertB, endVertB);
    }
    // Collides a single-vertex shape of bodyA with the landscape segment (seg1, seg2).
    private static Manifold collideCircleSegment(Body bodyA, int shapeA, Body bodyB, int index, Vec2 seg1, Vec2 seg2, short collisionMode, Manifold manifold) {
    	segment[0]=seg1; segment[1]=seg2;
        tmpVecF.set(seg2); tmpVecF.subtract(seg1);
        tmpVecF.normalize(); tmpVecF.perpendicular();
        normalsFirst=workNormals; normalsSecond=bodyA.normals;
    	// In mode 0 the segment normal is flipped when the body is not on the same side as the
    	// segment ends; mode 1 always flips it.
    	if((collisionMode==0 && !bodyA.position.sameSide(seg1,seg2)) || collisionMode == 1) tmpVecF.scale(-1);
        Shape shapeDataA;
        int startA;
        if(bodyA.shape instanceof CompoundShape) {
        	CompoundShape comp=(CompoundShape)bodyA.shape;
            shapeDataA=comp.children[shapeA];
            startA=comp.vertexStart[shapeA];
        }else{ shapeDataA=bodyA.shape; startA=0; }
        bestScore=Integer.MIN_VALUE;
        //test separation along the normal
        long sep=separationWithOffset(segment, 0, 1, bodyA.position, shapeDataA.radius, startA, tmpVecF);	    	
        if(sep==Integer.MIN_VALUE) return null; //failure
        bestContact.set(tmpVecF);
        bestScore=(int)sep;
        //find the closest point
       	int len=tmpVecF.length() + shapeDataA.margin;        
        boolean hasContact=false;
        for(int i=0;i<segment.length;i++) {
            tmpVecE.setDifference(segment[i], bodyA.position);
            int dist=tmpVecE.length();
    		if(dist<len) {
    			len=dist;
                clipVec.set(tmpVecE);
                hasContact=true;
    		}	
    	}
        if(hasContact){
            clipVec.normalize();
            sep = separationWithOffset(segment, 0, 2, bodyA.position, shapeDataA.radius, startA, clipVec);
            if(sep==Integer.MIN_VALUE) return null; //failure
            if(sep<bestScore+256 || bestScore==Integer.MIN_VALUE) {
                bestContact.set(clipVec);            	
            	bestScore=(int)sep;
            }    	
        }        
        resultVec.x=bestContact.x; resultVec.y=bestContact.y;
        // The segment body is passed first here, the opposite order to collidePolygonSegment.
        Manifold result=obtainManifold(manifold, resultVec, bodyB, index, bodyA, shapeA);
        //select the segment's support vertices
        int supports=selectTwoSupports(segment, 0, 2, bestContact, bestA, indexA);
        return finishSinglePoint(result, bodyA, shapeDataA, bestContact, supports);
    }
    // Collides a multi-vertex shape of bodyA with the landscape segment (seg1, seg2).
    // The segment is tested along the polygon's normals and along its own normal.
    private static Manifold collidePolygonSegment(Body bodyA, int shapeA, Body bodyB, int index, Vec2 seg1, Vec2 seg2, short collisionMode, Manifold manifold) {
        //build world & local arrays
        Vec2[] bodyVertices=bodyA.worldVertices();
        segment[0]=seg1; segment[1]=seg2;
    	Vec2[] worldNormals=bodyA.worldNormals();
        tmpVecF.set(seg2); tmpVecF.subtract(seg1);
        tmpVecF.normalize(); tmpVecF.perpendicular();
        normalsFirst=bodyA.normals; normalsSecond=workNormals;
    	// Unlike collideCircleSegment, mode 2 (not mode 1) forces the flip here.
    	if((collisionMode==0 && !bodyA.position.sameSide(seg1,seg2)) || collisionMode == 2) tmpVecF.scale(-1);
        //grab the appropriate data
        int startVertA, endVertA, startNormA, endNormA;
        Shape shapeDataA;
    	if(bodyA.shape instanceof CompoundShape) {
        	CompoundShape comp=(CompoundShape)bodyA.shape;
            shapeDataA=comp.children[shapeA];
            startVertA=comp.vertexStart[shapeA]; endVertA=comp.vertexStart[shapeA+1];
            startNormA=comp.normalStart[shapeA]; endNormA=comp.normalStart[shapeA+1];
        } else {
            shapeDataA=bodyA.shape;
            startVertA=0; endVertA=shapeDataA.vertices.length; 
            startNormA=0; endNormA=worldNormals.length;
        }
        //assume overlapping to find the best separating axis
    	bestScore=Integer.MIN_VALUE;
    	for(int i=startNormA;i<endNormA;i++) {
            //test for overlap along each face normal
            long sep=separationAlongNormal(bodyVertices, startVertA, endVertA, segment, 0, 2, worldNormals[i]);
            if(sep==Integer.MIN_VALUE) return null; //overlap failed
            //it overlaps, record this separation if it is more shallow than the previous min
            if(sep<bestScore || bestScore==Integer.MIN_VALUE) {
            	bestContact.set(worldNormals[i]);
            	bestScore=(int)sep;
            	bestIsFirst=true;
            }
    	}
    	long sep=separationAlongNormal(bodyVertices, startVertA, endVertA, segment, 0, 1, tmpVecF);
        if(sep==Integer.MIN_VALUE) return null;
        if(sep<bestScore) {
        	bestContact.set(tmpVecF);
            bestScore=(int)sep;
            bestIsFirst=false;
        }        
        //orient the normal according to the collision mode
        switch(collisionMode) {
            case 0:
                // Mode 0 points the normal from the segment's midpoint toward the polygon.
                tmpVecB.set(seg1); tmpVecB.x+=seg2.x; tmpVecB.y+=seg2.y; tmpVecB.x>>=1; tmpVecB.y>>=1; 
                tmpVecC.set(bodyA.toWorld(shapeDataA.offset)); tmpVecA.setDifference(tmpVecB, tmpVecC);
                if(((long)bestContact.x*tmpVecA.x+(long)bestContact.y*tmpVecA.y)>>12>0) bestContact.scale(-1);
                break;
            case 1: case 2:
                // Modes 1 and 2 force the normal to point against the segment normal.
                if(((long)bestContact.x*tmpVecF.x+(long)bestContact.y*tmpVecF.y)>>12<=0) bestContact.scale(-1);
                break;
            default:
                break;
        }
        //find the element that is most nearly facing the normal
        int supportsA=selectTwoSupports(bodyVertices, startVertA, endVertA, bestContact, bestA, indexA);
        //now find the element of the segment that is most nearly facing in the opposite direction
        bestContact.scale(-1);
        int supportsB=selectTwoSupports(segment, 0, 2, bestContact, bestB, indexB);        
        if(supportsA==1&&supportsB==1) return new Manifold(bestA[0], bestB[0], bodyA, bodyB);
        //perform clipping to find the resulting contact manifold
        resultVec.x=bestContact.x; resultVec.y=bestContact.y;
        resultVec.scale(-1);
        Manifold result=obtainManifold(manifold,resultVec, bodyA, shapeA, bodyB, index);
        return fillManifoldPoints(result, bestContact, supportsA, supportsB,
                bodyVertices, startVertA, endVertA, segment, 0, 2);
    }
    // Computes contact points between two bodies, given a minimum separation
    // axis and reference and incidence vertices.
    private static final Manifold fillManifoldPoints(Manifold manifold, Vec2 standardAxis,
    		int supportsA, int supportsB, Vec2[] bodyVertexA, int startVertA, int endVertA,
                Vec2[] bodyVertexB, int startVertB, int endVertB) {
    	if(supportsA==1&&supportsB==2) {
    		//must be case 1: a simple point with normal in the direction of the standard axis
	    	manifold.addPoint(bestA[0], bestScore, true);
	    	return manifold;
    	}else if(supportsA==2&&supportsB==1) {
    		//must be case 2: a simple point with normal in the direction of the negative standard axis
	    	manifold.addPoint(bestB[0], bestScore, false);
	    	return manifold;
    	}else if(supportsA==2&&supportsB==2) {
    		//must be case 3: two edges, take one point for each end of the overlap
            int bestIndexA=0, bestIndexB=0;
            //extent of each edge across the standard axis
	    	long minA, maxA, minB, maxB;
	    	// Each edge's ends are projected across the axis, giving the positions of its two ends
	    	// along the contact face.
	    	maxA=minA=(((long)bestA[0].x*standardAxis.y-(long)bestA[0].y*standardAxis.x)>>12);
            long otherA=(((long)bestA[1].x*standardAxis.y-(long)bestA[1].y*standardAxis.x)>>12);
	    	if(minA>otherA) { minA=otherA; bestIndexA=1; } else if(minA<otherA) maxA=otherA;
            maxB=minB=(((long)bestB[0].x*standardAxis.y-(long)bestB[0].y*standardAxis.x)>>12);
            long otherB=(((long)bestB[1].x*standardAxis.y-(long)bestB[1].y*standardAxis.x)>>12);
	    	// This branch compares maxB rather than minB, unlike the A branch above.
	    	if(minB>otherB) { minB=otherB; bestIndexB=1; } else if(maxB<otherB) maxB=otherB;
	    	// The upper end of the overlap comes from whichever edge ends lower; its depth is the
	    	// ray depth minus that vertex's offset from the deepest support.
	    	if(maxA<maxB) {
                int point=findBestSupport(bestA[1-bestIndexA], true, bodyVertexB, startVertB, endVertB);
	    		//upper end of the overlap from the first body
		    	manifold.addPoint(bestA[1-bestIndexA], point-indexA[1-bestIndexA], true);
    		} else{
                int point=findBestSupport(bestB[1-bestIndexB], false, bodyVertexA, startVertA, endVertA);
	    		//upper end of the overlap from the second body
		    	manifold.addPoint(bestB[1-bestIndexB], point-indexB[1-bestIndexB], false);
    		}
	    	if(minA<minB) {
                int point=findBestSupport(bestB[bestIndexB], false, bodyVertexA, startVertA, endVertA);
	    		//lower end of the overlap from the second body
		    	manifold.addPointAlt(bestB[bestIndexB], point-indexB[bestIndexB], false);
    		}else{
                int point=findBestSupport(bestA[bestIndexA], true, bodyVertexB, startVertB, endVertB);
	    		//lower end of the overlap from the first body
		    	manifold.addPointAlt(bestA[bestIndexA], point-indexA[bestIndexA], true);
    		}
	    	return manifold;
    	}
    	// Vertex against vertex is handled by the callers before this point, so reaching here
    	// returns no manifold.
    	return null;
    }
    // Finds the signed depth of a support point by casting a ray from it along the normal
    // against the edges of the other shape.  Uses the best separation when the best axis
    // doesn't belong to the point's side.
    private static final int findBestSupport(Vec2 point, boolean useResult, Vec2[] bodyVertexB, int startVertB, int endVertB) {
        // Ray casting is done only when the best axis belongs to the point's own body; otherwise
        // the point's depth is taken as bestScore unchanged.
        if(bestIsFirst==useResult) {
          tmpVecB.set(point);
          Vec2 normal=useResult?resultVec:bestContact;
          // The ray runs from the point along the normal for bestScore*1000 units so it reaches
          // the other shape's edges; this int product overflows once bestScore passes about 2.1
          // million.
          tmpVecB.addScaled(normal, bestScore*1000);
          int nearest=-1, highness=0;
          int vertPrev=endVertB-1;
          for(int vert=startVertB;vert<endVertB;vert++) {
            if(Vec2.intersect(bodyVertexB[vert], bodyVertexB[vertPrev], point, tmpVecB, tmpVecC)) {
                tmpVecD.set(point);
                tmpVecD.subtract(tmpVecC);
                int dist=tmpVecD.length();
                //keep the nearest intersection
                if(nearest==-1||nearest>dist) {
                    nearest=dist;
                    highness=dist;
                    // The depth is negated when the hit point lies behind the point along the
                    // normal, so the sign tells which side of the other shape the point is on.
                    if(((long)normal.x*tmpVecD.x+(long)normal.y*tmpVecD.y)>>12>0) highness=-highness;
                }
            }
            vertPrev=vert;
          }          
          // When no edge is crossed, the depth is 0.
          if(nearest==-1) return 0;
          return highness;
        } else return bestScore;
    }
    // Finishes up collidePolygonCircle and collideCircleSegment, given the reference vertices,
    // contact normal, shape data, etc.
    private static Manifold finishSinglePoint(Manifold manifold, Body model, Shape shapeData, Vec2 standardAxis, int supports) {
    	if(supports==1) { //one reference vertex
	    	manifold.addPoint(bestA[0], bestScore, true);
	    	return manifold;
    	}else if(supports==2) { //two reference vertices on a plane
            standardAxis.scale(-1);
            tmpVecB.set(model.position);
            // With a reference edge, the contact is placed on the round shape's surface, radius
            // back along the flipped axis. The flip changes the caller's bestContact.
            tmpVecB.addScaled(standardAxis, -shapeData.radius);
            manifold.addPoint(tmpVecB, bestScore, false);
	    	return manifold;
    	}else return null;
    }
    // Calculates the separation of two vertex ranges along refNormal, or
    // Integer.MIN_VALUE when they don't overlap along it.
    private static long separationAlongNormal(Vec2[] bodyVertexA, int startVertA, int endVertA,
    		Vec2[] vertices, int startVertB, int endVertB, Vec2 refNormal) {
    	//search for the lowest and highest vertices along the refNormal axis in each set
        long min1 = 0, min2 = 0,
             max1 = 0, max2 = 0,
             low1 = ((long)bodyVertexA[startVertA].x*refNormal.x+(long)bodyVertexA[startVertA].y*refNormal.y)>>12,
             high1 = low1;
        for(int i=startVertA;i<endVertA;i++) {
            long dot1 = ((long)bodyVertexA[i].x*refNormal.x+(long)bodyVertexA[i].y*refNormal.y)>>12;
            // normalsFirst is indexed with the same index as the vertices, so it must hold one
            // entry per vertex in parallel with the vertex array. Callers set normalsFirst and
            // normalsSecond before each call.
            long dot2 = ((long)normalsFirst[i].x*refNormal.x+(long)normalsFirst[i].y*refNormal.y)>>12;
    		if(dot1<=low1) {
    			low1=dot1;
    			// Only the normal at the extreme vertex adds tolerance, and only when it faces
    			// away from the other set.
    			if(dot2<0) min1=dot2;
            }else if(dot1>=high1) {
                high1=dot1;
                if(dot2>0) max1=dot2;
            }	
        }        
        long low2 = ((long)vertices[startVertB].x*refNormal.x+(long)vertices[startVertB].y*refNormal.y)>>12;
        long high2 = low2;
        for(int i=startVertB;i<endVertB;i++) {
            long dot1 = ((long)vertices[i].x*refNormal.x+(long)vertices[i].y*refNormal.y)>>12;
            long dot2 = ((long)normalsSecond[i].x*refNormal.x+(long)normalsSecond[i].y*refNormal.y)>>12;
            if(dot1<=low2) {
                low2=dot1;
                if(dot2<0) min2=dot2;
            }else if(dot1>=high2) {
                high2=dot1;
                if(dot2>0) max2=dot2;
            }
        }
        long toleranceA = Math.min(min1, -max2);
        long toleranceB = Math.min(min2, -max1);
        long gapA = low1 - high2;
        long gapB = low2 - high1;
        // The ranges count as overlapping when each gap is within the tolerance taken from the
        // vertex normals, so shapes just apart along this axis still count as touching. The
        // smaller of the two penetrations is returned, negated so that larger means deeper.
        if(gapA<=-toleranceA && gapB<=-toleranceB) {
            if(gapA>gapB) return -gapA;
            return -gapB;
        }
        // Integer.MIN_VALUE is the "no overlap" sentinel; every caller compares against it, so a
        // real separation must never equal it.
        return Integer.MIN_VALUE;
    }
    // Same as separationAlongNormal, with the second set given as a point "diff"
    // widened by a "radius".
    private static long separationWithOffset(Vec2[] bodyVertices, int startA, int endA, Vec2 diff, int radius, int normalB, Vec2 refNormal) {
        long min1 = 0, min2 = 0,
             max1 = 0, max2 = 0,
             low1 = ((long)bodyVertices[startA].x*refNormal.x+(long)bodyVertices[startA].y*refNormal.y)>>12,
             high1 = low1;
        for(int i= startA;i<endA;i++) {
            long depth1 = ((long)bodyVertices[i].x*refNormal.x+(long)bodyVertices[i].y*refNormal.y)>>12;
            long dot1 = ((long)normalsFirst[i].x*refNormal.x+(long)normalsFirst[i].y*refNormal.y)>>12;
    		if(depth1<=low1) {
    			low1=depth1;
    			if(dot1<0) min1=dot1;
    		} else if(depth1>=high1) {
                    high1=depth1;
                    if(dot1>0) max1=dot1;
    		}
    	}
        // The point is widened by the radius on both sides, for example point 100, radius 30 gives
        // the range 70 to 130.
        long low2=(((long)diff.x*refNormal.x+(long)diff.y*refNormal.y)>>12)-radius;
        long high2=(((long)diff.x*refNormal.x+(long)diff.y*refNormal.y)>>12)+radius;
        // normalB picks the one normal that goes with the point's side, at index startB in
        // normalsSecond.
        long normalY = ((long)normalsSecond[normalB].x*refNormal.x+(long)normalsSecond[normalB].y*refNormal.y)>>12;
        if(normalY<0) min2=normalY; else max2=normalY;
        long toleranceA = Math.min(min1, -max2);
        long toleranceB = Math.min(min2, -max1);
        long gapA = low1 - high2;
        long gapB = low2 - high1;
        if(gapA<=-toleranceA && gapB<=-toleranceB) {
            if(gapA>gapB) return -gapA;
            return -gapB;
        }
        return Integer.MIN_VALUE;
    }
    // Finds the two vertices that lie lowest along the standardAxis vector.  The second
    // one is kept only if it is close enough to the first.
    private static int selectTwoSupports(Vec2[] bodyVertices, int start, int end, Vec2 standardAxis, Vec2[] best, int[] index) {
    	// At least two vertices are required here, since start+1 is read with no check.
    	int bestIndexA=start, bestIndexB=start+1;
        long a = ((long)bodyVertices[bestIndexA].x*standardAxis.x+(long)bodyVertices[bestIndexA].y*standardAxis.y)>>12;
        long b = ((long)bodyVertices[bestIndexB].x*standardAxis.x+(long)bodyVertices[bestIndexB].y*standardAxis.y)>>12;
        if(b<a) {
            long c=b;
            b=a;
            a=c;
            int tmp=bestIndexA;
            bestIndexA=bestIndexB;
            bestIndexB=tmp;
        }
        for(int i=start+2;i<end;i++) {
            //calculate the projection
            long c = ((long)bodyVertices[i].x*standardAxis.x+(long)bodyVertices[i].y*standardAxis.y)>>12;
            if(c<a) {
                bestIndexB=bestIndexA;
                b=a;
                bestIndexA=i;
                a=c;
            }else if(c<b) {
                bestIndexB=i;
                b=c;
            }
        }        
        index[0]=0;
        best[0]=bodyVertices[bestIndexA];
        // The second support is kept only when it lies within max(16384, bestScore) of the first
        // along the axis; index[1] records that gap for later depth adjustment. bestScore must
        // already hold this pass's separation, so selectTwoSupports must run after the axis
        // search.
        if(b<((int)a + Math.max(16384, bestScore))) {
        	index[1]=(int)(b-a);
	        best[1]=bodyVertices[bestIndexB];
	        return 2;
        }else return 1;
    }    
    private static Manifold obtainManifold(Manifold manifold, Vec2 normal, Body bodyA, int shapeA, Body bodyB, int shapeB) {
    	if(manifold==null) {
            if(World.poolCount>0) {
                // Manifolds are reused from the pool before new ones are made; the slot is cleared
                // so the pool drops its reference.
                manifold=World.pool[--World.poolCount];
                World.pool[World.poolCount]=null;
                manifold.recycle();
                manifold.setup(normal, bodyA, shapeA, bodyB, shapeB);
            }else manifold=new Manifold(normal, bodyA, shapeA, bodyB, shapeB);
        }else{
            // An existing manifold is reset and kept, so callers can tell a changed contact by its
            // identity.
            manifold.reset();
            manifold.setup(normal, bodyA, shapeA, bodyB, shapeB);
        }
        return manifold;
    }
}
