package com.solvinix.town;

import com.solvinix.events.ritual.GazetteService;
import com.solvinix.network.town.BourgProbePacket;
import com.solvinix.town.sim.TradeRules;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Batiments amenages : verification, entretien dans le temps et detection automatique.
 */
final class TownSpecials {
    private static final int GOLD=0xC9A227,GREEN=0x7BC86C;
    /** Delai avant de relire un batiment touche, et plafond de ce delai. */
    private static final long DEBOUNCE=40,DEBOUNCE_MAX=200;
    /** Period of the continuous revalidation. */
    private static final long REVIEW_EVERY=200;
    /** Delai avant une nouvelle lecture (chunk non charge, lecture douteuse). */
    private static final long RETRY=200;
    private static final long REMIND_TICKS=6_000;
    /** Une mauvaise lecture ne suffit pas a tout effacer. */
    static final int FAILS=2;
    /** Age (30 min) after which an invalid building not asked for again is forgotten. */private static final long FORGET=36_000;

    private TownSpecials(){}

    /* ---- summaries ---- */

    /** Mask of the types currently confirmed in this village. */
    static int validMask(Bourg b){
        int m=0;
        // Each confirmed type sets one bit, so several valid buildings of one type count once.
        for(Bourg.DevSpecial h:b.devSpecials)if(h.valid&&BuildingRules.known(h.type))m|=1<<h.type;
        return m;
    }

    static int validTypes(Bourg b){return Integer.bitCount(validMask(b));}

    static boolean has(Bourg b,int type){return (validMask(b)&1<<type)!=0;}

    /** Founding tutorial finished or skipped. */
    static boolean foundingDone(Bourg b){return b.devTuto<0||b.devTuto>=4;}

    /** Le prochain batiment demande par le village, negatif s'il n'y en a pas. */
    static int request(Bourg b){
        // A negative settled count is passed on as 0.
        return BuildingRules.nextRequest(Math.max(0,b.settled),validMask(b),foundingDone(b));
    }

    /** Job posts of valid buildings by trade: posts plus one per level beyond the first, at most 4 per trade. */
    static java.util.List<TradeRules.Kind> kinds(Bourg b){
        if(b.devSpecials.isEmpty())return java.util.List.of();
        int[] posts=new int[13];
        // The level bonus only applies when the building has posts. For example, posts 2 at level
        // 3 give 4, while posts 0 at level 5 give 0.
        for(Bourg.DevSpecial h:b.devSpecials)if(h.valid&&BuildingRules.known(h.type))posts[h.type]+=h.posts>0?h.posts+Math.max(0,h.level-1):0;
        java.util.List<TradeRules.Kind> out=new java.util.ArrayList<>(4);
        for(int t=0;t<13;t++){
            int trade=BuildingRules.TRADE[t];
            if(posts[t]<=0||trade<0)continue;
            int i=-1;for(int k=0;k<out.size();k++)if(out.get(k).trade()==trade){i=k;break;}
            // Several types can share a trade, so their posts are summed and capped at 4. For
            // example, 3 plus 2 gives 4.
            if(i>=0)out.set(i,new TradeRules.Kind((byte)trade,Math.min(4,out.get(i).places()+posts[t]),TradeRules.prestige(trade)));
            else out.add(new TradeRules.Kind((byte)trade,Math.min(4,posts[t]),TradeRules.prestige(trade)));
        }
        return out;
    }

    /* ---- verification (tick du serveur) ---- */

    /** Shared ensemble probe; its context is set before each use. */
    private static final EnsembleProbe ENSEMBLES=new EnsembleProbe();

    /** Verify the building of type {@code type} near the player and reply to them. */
    static void verifyEnsemble(ServerPlayer p,Bourg b,int type,long now){
        ServerLevel level=p.serverLevel();BlockPos at=p.blockPosition();
        // No exclusion context is used while searching for the anchor; judge sets its own context
        // afterwards.
        ENSEMBLES.context(null,b.x,b.z,b.radius);
        int[]a=ENSEMBLES.anchor(type,TownBuildings.source(level),at.getX(),at.getY(),at.getZ());
        BuildingRules.Verdict v=judge(level,b,type,a,at);TownBuildings.countProbe();
        finish(p,b,v,java.util.List.of(),now,0,0);
    }

    /**
     * Cellule valide connue du meme type pour cet ancrage : soit par clef soit par zone, si son ancre
     * enregistree en est toujours une. Sert a la protection legacy de {@link #judge}.
     */
    private static Bourg.DevSpecial validOwner(Bourg b,int type,int[]a,RoomProbe.Source src){
        // The first lookup matches by exact key. The second matches by zone, within 4 blocks in
        // height, and only if the recorded anchor is still an anchor block.
        long k=RoomProbe.pack(a[0],a[1],a[2]);
        for(Bourg.DevSpecial h:b.devSpecials)if(h.valid&&h.type==type&&h.key==k)return h;
        for(Bourg.DevSpecial h:b.devSpecials){if(!h.valid||h.type!=type)continue;if(a[0]>=h.minX&&a[0]<=h.maxX&&a[2]>=h.minZ&&a[2]<=h.maxZ&&Math.abs(a[1]-h.ay)<=4&&EnsembleProbe.isKey(type,src,h.ax,h.ay,h.az))return h;}
        return null;
    }

    /** Sets the probe context: positions claimed by other valid buildings are excluded. */
    private static void context(Bourg b,Bourg.DevSpecial self){
        java.util.List<Bourg.DevSpecial>list=b.devSpecials;
        // The lambda reads the live list each time the probe asks. self is excluded so its own
        // claims never block its own revalidation.
        ENSEMBLES.context(pos->{for(Bourg.DevSpecial o:list)if(o!=self&&o.valid&&o.claims.contains(pos))return true;return false;},b.x,b.z,b.radius);
    }

    private static BuildingRules.Verdict judge(ServerLevel level,Bourg b,int type,int[]a,BlockPos at){
        RoomProbe.Source src=TownBuildings.source(level);
        // A valid building already recorded near this anchor keeps its own anchor.
        Bourg.DevSpecial self=a==null?null:validOwner(b,type,a,src);
        // Reusing the recorded anchor stops a valid building from being re-read from a shifted
        // anchor.
        if(self!=null)a=new int[]{self.ax,self.ay,self.az};
        else if(a!=null)self=find(b,type,a);
        // The context is set only now that self is known. The anchor searches before this used a
        // null context, with no exclusions.
        context(b,self);BuildingRules.Verdict v;
        if(a==null){v=new BuildingRules.Verdict(type);v.ax=at.getX();v.ay=at.getY();v.az=at.getZ();
            // type 8: fountain
            if(type==8)v.add(new RoomProbe.Point((byte)14,(byte)0,at.getX(),at.getY()+1,at.getZ(),0,1));
            else v.add(new RoomProbe.Point((byte)21,BuildingRules.ANCHOR_ITEM[type],at.getX(),at.getY()+1,at.getZ(),0,0));
        }else{java.util.List<int[]>animals=animals(level,type,a[0],a[1],a[2]);
            // Unloaded entities make the verdict unknown, so apply changes nothing.
            if(animals==null){v=new BuildingRules.Verdict(type);v.ax=a[0];v.ay=a[1];v.az=a[2];v.unknown=true;v.add(new RoomProbe.Point((byte)11,(byte)0,a[0],a[1],a[2],0,0));}
            // The anchor itself sits on an unloaded block: the verdict is unknown.
            else if(src.word(a[0],a[1],a[2])==Integer.MIN_VALUE){v=new BuildingRules.Verdict(type);v.ax=a[0];v.ay=a[1];v.az=a[2];v.unknown=true;v.add(new RoomProbe.Point((byte)11,(byte)0,a[0],a[1],a[2],0,0));}
            else v=ENSEMBLES.probe(type,src,a[0],a[1],a[2],animals);}
        return v;
    }

    /** The recorded building close to an anchor: by key first, else by zone. */
    private static Bourg.DevSpecial find(Bourg b,int type,int[]a){
        long k=RoomProbe.pack(a[0],a[1],a[2]);
        for(Bourg.DevSpecial h:b.devSpecials)if(h.type==type&&h.key==k)return h;
        for(Bourg.DevSpecial h:b.devSpecials){if(h.type!=type)continue;
            if(a[0]>=h.minX&&a[0]<=h.maxX&&a[2]>=h.minZ&&a[2]<=h.maxZ&&Math.abs(a[1]-h.ay)<=4)return h;}
        return null;
    }

    /**
     * Detect the built thing nearest the player: anchors of already valid buildings come first, then the
     * village's requested type, then the others by distance. At most four candidates are judged, and
     * {@link BuildingRules#autoPick} chooses among them.
     *
     * @return false if no anchor of any type is found near the player: nothing touched.
     */
    static boolean verifyAutoEnsemble(ServerPlayer p,Bourg b,long now){
        ServerLevel level=p.serverLevel();BlockPos at=p.blockPosition();
        int req=request(b);
        int[]types=new int[13];long[]dist=new long[13];int[][]anchors=new int[13][];int n=0;
        ENSEMBLES.context(null,b.x,b.z,b.radius);
        for(int t:BuildingRules.ORDER){
            // Some types are considered here only when they are the village's request or pass an
            // extra shape check.
            if(t==6&&t!=req)continue;
            int[]a=ENSEMBLES.anchor(t,TownBuildings.source(level),at.getX(),at.getY(),at.getZ());if(a==null)continue;
            if(t==8&&t!=req&&ENSEMBLES.fountainRank()>1)continue;
            if(t==11&&t!=req&&!TownGare.station(level,a))continue;
            if(t==12&&t!=req&&!EnsembleProbe.dock(TownBuildings.source(level),a[0],a[1],a[2]))continue;
            // The squares are computed in long so that far coordinates cannot overflow int.
            long d=(long)(a[0]-at.getX())*(a[0]-at.getX())+(long)(a[2]-at.getZ())*(a[2]-at.getZ());
            // The requested type comes before the nearer ones.
            if(t==req)d=-1;
            long key=RoomProbe.pack(a[0],a[1],a[2]);
            for(Bourg.DevSpecial h:b.devSpecials)if(h.valid&&h.type==t&&h.key==key){d=-2;break;}
            // Insertion sort on dist that keeps ties in ORDER order, because it only moves past
            // strictly greater keys. Keys are -2 for a valid building already recorded at this
            // exact anchor, -1 for the requested type, and the squared distance otherwise.
            int k=n++;while(k>0&&dist[k-1]>d){types[k]=types[k-1];dist[k]=dist[k-1];anchors[k]=anchors[k-1];k--;}
            types[k]=t;dist[k]=d;anchors[k]=a;}
        if(n==0)return false;
        java.util.List<BuildingRules.Verdict>cands=new java.util.ArrayList<>(4);
        for(int i=0;i<n&&i<4;i++){cands.add(judge(level,b,types[i],anchors[i],at));TownBuildings.countProbe();}
        // The empty doors list means rooms are never matched by doors in this lookup.
        finish(p,b,BuildingRules.autoPick(cands,b.devSpecials,v->find(b,v,java.util.List.of())),java.util.List.of(),now,0,0);
        return true;
    }

    /** Reply to the player: one message, one packet (the water outline rides as up to 3 extra points of the probe). */
    private static void finish(ServerPlayer p,Bourg b,BuildingRules.Verdict v,java.util.List<Long>doors,long now,int cells,int lights){
        // The distance is measured from the block centre, and the radius is squared as a double to
        // avoid int overflow.
        boolean inZone=b.dist2(v.ax+0.5,v.az+0.5)<=(double)b.radius*b.radius;
        Bourg.DevSpecial h=null;
        // A refusal on another anchor re-judges the valid building it falls on instead.
        Bourg.DevSpecial known=inZone&&!v.unknown?find(b,v,doors):null;
        if(known!=null&&known.valid&&!v.ok&&v.key!=known.key){
            BuildingRules.Verdict own=judge(p.serverLevel(),b,known.type,new int[]{known.ax,known.ay,known.az},p.blockPosition());TownBuildings.countProbe();
            if(!own.unknown)v=own;}
        // Out of the zone, or with an unknown verdict, nothing is recorded. find runs again here
        // because v may have been replaced above.
        if(inZone&&!v.unknown)h=apply(b,find(b,v,doors),v,now,p,doors);
        byte state=h!=null&&h.valid?(byte)2:0;
        java.util.List<BourgProbePacket.Point>pts=new java.util.ArrayList<>(v.points.size());
        // A packet carries at most 12 points. The out-of-zone marker and the 3-point water outline
        // only go in if there is room.
        for(RoomProbe.Point q:v.points){if(pts.size()>=12)break;
            pts.add(new BourgProbePacket.Point(q.kind(),q.item(),new BlockPos(q.x(),q.y(),q.z()),clamp(q.have()),clamp(q.need())));}
        if(!inZone&&pts.size()<12)pts.add(new BourgProbePacket.Point((byte)19,(byte)0,new BlockPos(v.ax,v.ay,v.az),(short)0,(short)0));
        if(v.found>0&&pts.size()+3<=12)TownBuildings.overlay(pts,b,v.fx0,v.fy,v.fz0,v.fx1,v.fz1,0);
        boolean ok=v.ok&&inZone;
        // The status byte is 2 for unknown, 0 for accepted inside the zone, and 1 otherwise.
        // Lights are capped at 127 to fit a signed byte.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,new BourgProbePacket(b.id,new BlockPos(v.ax,v.ay,v.az),(byte)(v.unknown?2:ok?0:1),state,clamp(cells),(byte)0,(byte)Math.min(127,lights),(byte)0,pts,(byte)v.type));
        report(p,b,v,h,inZone);
    }

    /**
     * Clamping before the cast stops large counts from wrapping to negative shorts.
     */
    private static short clamp(int v){return(short)Math.max(-32768,Math.min(32767,v));}

    private static void report(ServerPlayer p,Bourg b,BuildingRules.Verdict v,Bourg.DevSpecial h,boolean inZone){
        String title=BuildingRules.title(v.type);
        if(!inZone){TownBuildings.tell(p,"« "+title+" » : c'est hors de la zone du village « "+b.name+" ».",ChatFormatting.RED);return;}
        if(v.ok&&h!=null){
            String job=BuildingRules.TRADE[v.type]>=0?" · "+jobLine(v.type,h.posts):"";
            TownBuildings.tell(p,"Batiment valide : "+title+" (niveau "+h.level+")"+job+".",ChatFormatting.GREEN);
            // Kept under the old rules: the current rule is shown as well.
            if(v.legacyKept)TownBuildings.tell(p,"Valide avec les anciennes regles : il le reste. Regle actuelle : "+BuildingRules.HINTS[v.type]+".",ChatFormatting.DARK_GRAY);
            return;}
        // A refusal is reported alone, without the list of missing pieces.
        if(v.refusal!=null){TownBuildings.tell(p,"« "+title+" » : refuse. "+v.refusal+".",ChatFormatting.RED);return;}
        if(v.type==8&&v.found>0)
            TownBuildings.tell(p,"Fontaine : eau trouvee ("+(v.found>40?"plus de 40 blocs : un etang, pas une fontaine":v.found>1?"bassin de "+v.found+" blocs":"1 bloc")+", cadre vert)",ChatFormatting.GOLD);
        TownBuildings.tell(p,"« "+title+" » : pas encore"+(v.points.isEmpty()?".":" :"),ChatFormatting.GOLD);
        for(RoomProbe.Point q:v.points){
            // Count points (kinds 6 and 10) have no meaningful position.
            boolean count=q.kind()==6||q.kind()==10;
            TownBuildings.tell(p," - "+RoomProbe.text(q.kind(),q.item(),q.have(),q.need())+(count?"":" ("+q.x()+" "+q.y()+" "+q.z()+")"),ChatFormatting.GRAY);}
        TownBuildings.tell(p,"Il faut : "+BuildingRules.HINTS[v.type]+".",ChatFormatting.DARK_GRAY);
    }

    /** The job and the number of posts. */
    private static String jobLine(int type,int posts){
        int trade=BuildingRules.TRADE[type];
        String name=com.solvinix.network.town.TownFigure.metierName(trade);
        return posts>1?posts+" postes de "+name:"un poste de "+name;
    }

    /** The recorded building that a fresh verdict corresponds to: by key, by doors for rooms, else by zone. */
    private static Bourg.DevSpecial find(Bourg b,BuildingRules.Verdict v,java.util.List<Long>doors){
        for(Bourg.DevSpecial h:b.devSpecials)if(h.type==v.type&&h.key==v.key)return h;
        for(Bourg.DevSpecial h:b.devSpecials){
            if(h.type!=v.type)continue;
            if(BuildingRules.ROOM[h.type]){if(doors.contains(RoomProbe.pack(h.ax,h.ay,h.az)))return h;}
            else if(v.ax>=h.minX&&v.ax<=h.maxX&&v.az>=h.minZ&&v.az<=h.maxZ&&Math.abs(v.ay-h.ay)<=4)return h;
        }
        return null;
    }

    /**
     * Apply a verdict. Returns the updated building (or null). Only server-side.
     * <p>
     * Never destroy "by accident": a single mistaken reading (chunk not fully loaded,
     * interior air exposed for one second) must not erase a building which has worked
     * for hours. So a building that was valid stays valid until two successive automatic
     * readings say otherwise, or until a player asks for it.
     *
     * @param asker the player who asked for the check: their refusal applies at once.
     *              Otherwise, {@code null}.
     * @param doors doors of the room just read (rooms only), used to match and drop duplicates.
     */
    static Bourg.DevSpecial apply(Bourg b,Bourg.DevSpecial h,BuildingRules.Verdict v,long now,ServerPlayer asker,java.util.List<Long>doors){
        // A reading of unloaded chunks says nothing about the thing: retry later, change nothing.
        if(v.unknown){if(h!=null)h.dueAt=now+RETRY;return h;}
        BourgRegistry reg=BourgRegistry.get();
        // A fixture already claimed by another building cannot validate this one.
        if(v.ok){String clash=BuildingRules.conflict(b.devSpecials,h,v,doors);
            // A clash turns acceptance into a refusal with no posts, carrying the clash text as
            // the reason.
            if(clash!=null){v.ok=false;v.posts=0;v.refusal=clash;}}
        // Protected LEGACY building: while the old rules keep it, it stays.
        if(h!=null&&h.legacy&&BuildingRules.legacyKeep(h,v,legacyKeyThere(b,h),!nothingThere(v))){
            h.checkedAt=now;h.fails=0;if(asker!=null)h.askedAt=now;
            if(reg!=null)reg.markDirty();return h;}
        // An automatic refusal of a valid building needs FAILS readings in a row.
        if(asker==null&&h!=null&&h.valid&&!v.ok&&++h.fails<FAILS){h.checkedAt=now;h.dueAt=now+RETRY;return h;}
        if(h==null){
            // A refusal creates no record unless a player asked and something is there.
            if(!v.ok&&(asker==null||nothingThere(v)))return null;
            // The cap is 24 records per village. Only invalid records are evicted, so a village
            // with 24 valid buildings refuses new ones.
            if(b.devSpecials.size()>=24)evictOne(b);
            if(b.devSpecials.size()>=24){if(asker!=null)TownBuildings.tell(asker,"Trop de batiments suivis dans ce village (24).",ChatFormatting.RED);return null;}
            h=new Bourg.DevSpecial();h.type=v.type;b.devSpecials.add(h);}
        boolean wasValid=h.valid;int oldPosts=h.posts;
        h.key=v.key;h.ax=v.ax;h.ay=v.ay;h.az=v.az;h.minX=v.minX;h.maxX=v.maxX;h.minZ=v.minZ;h.maxZ=v.maxZ;h.minY=v.minY;
        h.maxY=v.maxY;h.checkedAt=now;if(asker!=null)h.askedAt=now;h.fails=0;h.valid=v.ok;
        // A cell that passes the CURRENT rules is no longer legacy.
        if(v.ok)h.legacy=false;
        // Invalid buildings offer no posts.
        h.posts=v.ok?v.posts:0;
        h.claims.clear();h.claims.addAll(v.claims);
        // Drop same-type duplicates; a valid room also replaces the house recorded at its doors.
        boolean merged=false;
        // merged becomes true if any dropped duplicate was valid. The kept record inherits the
        // highest level among dropped records of its type. This must run after h.key is updated.
        for(Bourg.DevSpecial o:BuildingRules.dropSameType(b.devSpecials,h,h.key,doors)){merged|=o.valid;if(o.type==h.type)h.level=Math.max(h.level,o.level);}
        if(h.valid&&BuildingRules.ROOM[h.type])TownBuildings.dropHouse(b,h.key,doors);
        // types 11 and 12: station and aerodrome
        if(h.valid&&!wasValid){h.validAt=now;onValidated(b,h,now);if(h.type==11||h.type==12)GazetteService.noteVillage(h.type==11?"gare":"aerodrome",b.id,b.name,"");}
        else if(!h.valid&&wasValid){h.askedAt=now;onLost(b,h);}
        else if(h.posts!=oldPosts||merged)TownDev.changed(b);
        if(reg!=null)reg.markDirty();
        return h;
    }

    /** Whether the legacy anchor block is still there; an unloaded or unknown level counts as present. */
    private static boolean legacyKeyThere(Bourg b,Bourg.DevSpecial h){
        ServerLevel level=TownService.levelOf(b.dim);
        if(level==null)return true;
        int w=TownBuildings.source(level).word(h.ax,h.ay,h.az);
        // Unloaded chunk: say nothing rather than erase an old building over a load quirk.
        return w==Integer.MIN_VALUE||w!=0;
    }

    /** The verdict no longer sees its main fixture at all, as opposed to a secondary flaw. */
    private static boolean nothingThere(BuildingRules.Verdict v){
        // Any point of kind 4, 5, 16 or 21 counts as the main fixture being absent.
        for(RoomProbe.Point p:v.points)if(p.kind()==4||p.kind()==5||p.kind()==21||p.kind()==16)return true;
        return false;
    }

    /**
     * Apply a verdict taken from a survey: the refusal of a valid building counts as an automatic
     * reading, and a refusal without a recorded building creates nothing.
     */
    static Bourg.DevSpecial applySurveyed(Bourg b,BuildingRules.Verdict v,long now,ServerPlayer p){
        Bourg.DevSpecial h=find(b,v,java.util.List.of());
        boolean strike=h!=null&&h.valid&&!v.ok;
        // The asker is null for a strike on a valid building, and null when a refusal has no
        // record. Otherwise it is p, so a player's other verdicts apply at once.
        return apply(b,h,v,now,strike?null:h==null&&!v.ok?null:p,java.util.List.of());
    }

    /** Free the oldest unvalidated record before adding a building to the registry. */
    private static void evictOne(Bourg b){
        Bourg.DevSpecial oldest=null;
        // The oldest record by checkedAt among invalid ones is chosen. Valid records are never
        // evicted.
        for(Bourg.DevSpecial h:b.devSpecials)if(!h.valid&&(oldest==null||h.checkedAt<oldest.checkedAt))oldest=h;
        if(oldest!=null)b.devSpecials.remove(oldest);
    }

    /** Forget the rooms recorded at this key or at these doors. */
    static void dropRoom(Bourg b,long key,java.util.List<Long>doors){
        // Iterating backwards keeps indices stable while removing.
        for(int i=b.devSpecials.size()-1;i>=0;i--){Bourg.DevSpecial h=b.devSpecials.get(i);
            if(BuildingRules.ROOM[h.type]&&(h.key==key||doors.contains(RoomProbe.pack(h.ax,h.ay,h.az)))){b.devSpecials.remove(i);if(h.valid)onLost(b,h);}}
    }

    /* ---- milestones ---- */

    private static void onValidated(Bourg b,Bourg.DevSpecial h,long now){
        // Inactive villages get no toast and no inauguration bit. A later validation once active
        // is then still treated as a first opening.
        if(!TownDev.active(b))return;
        String title=BuildingRules.title(h.type);String the=BuildingRules.THE[h.type];int trade=BuildingRules.TRADE[h.type];
        String job=trade>=0?" : "+jobLine(h.type,h.posts):"";
        // One bit per type records that this type has opened once. Later validations of the same
        // type are announced as reopenings.
        int bit=1<<h.type;
        if((b.devInaugurated&bit)==0){
            b.devInaugurated|=bit;
            TownDev.toastOwnerPublic(b,"★","Batiment valide : "+title+" (+2 renom)","« "+b.name+" »"+job,GREEN);
            TownDev.celebrate(b,cap(the)+" de "+b.name+" ouvre ses portes !",now);
        }else{
            // A reopening is only announced by the crier.
            TownDev.toastOwnerPublic(b,"★","Batiment valide : "+title,"« "+b.name+" »"+job,GREEN);
            TownDev.crierLine(b,"Oyez ! "+cap(the)+" rouvre ses portes !",now);
        }
        TownDev.changed(b);
    }

    private static void onLost(Bourg b,Bourg.DevSpecial h){
        // Inactive villages get no notice.
        if(!TownDev.active(b))return;
        TownDev.toastOwnerPublic(b,"★","Batiment plus conforme : "+BuildingRules.title(h.type),"« "+b.name+" »"+" ("+h.ax+" "+h.ay+" "+h.az+") : « Faire inspecter » pour voir ce qui manque",GOLD);
        TownDev.changed(b);
    }

    private static String cap(String s){return s.isEmpty()?s:Character.toUpperCase(s.charAt(0))+s.substring(1);}

    /* ---- due checks ---- */

    /** One check per tick, on the first due building, so as not to rush the server. */
    static boolean tickDue(Bourg b,ServerLevel level,long now){
        Bourg.DevSpecial h=null;
        // Only the first due building in list order is checked. Others wait for later ticks.
        for(Bourg.DevSpecial x:b.devSpecials)if(x.dueAt>0&&now>=x.dueAt){h=x;break;}
        if(h==null)return false;
        // Cleared before reading: an error must not loop on the same building at full speed.
        h.dueAt=0;
        BuildingRules.Verdict v=review(b,h,level);TownBuildings.countProbe();
        // lastDoors is static and review has just set it, so it must be read right after review.
        // Non-room types get an empty list.
        apply(b,h,v,now,null,BuildingRules.ROOM[h.type]?lastDoors:java.util.List.of());
        return true;
    }

    /** Doors of the last room reading, only to feed {@code apply} without recomputing. */
    private static java.util.List<Long>lastDoors=java.util.List.of();

    private static BuildingRules.Verdict review(Bourg b,Bourg.DevSpecial h,ServerLevel level){
        // Reset first so that a non-room review never passes on the doors of an earlier room.
        lastDoors=java.util.List.of();
        if(BuildingRules.ROOM[h.type]){
            RoomProbe.Result r=TownBuildings.probeRoom(level,h.ax,h.ay,h.az);
            lastDoors=r.doors;
            return BuildingRules.judgeRoom(h.type,r,bellNear(b,r.doorX,r.doorZ));
        }
        RoomProbe.Source src=TownBuildings.source(level);
        ENSEMBLES.context(null,b.x,b.z,b.radius);
        // Anchor still unloaded: unknown verdict.
        if(src.word(h.ax,h.ay,h.az)==Integer.MIN_VALUE){BuildingRules.Verdict v=new BuildingRules.Verdict(h.type);v.unknown=true;return v;}
        // Keep the recorded anchor while it still is one, else look for the anchor nearby.
        int[]a=EnsembleProbe.isKey(h.type,src,h.ax,h.ay,h.az)?new int[]{h.ax,h.ay,h.az}:ENSEMBLES.anchor(h.type,src,h.ax,h.ay,h.az);
        // No anchor found: refusal, keeping the recorded bounds.
        if(a==null){BuildingRules.Verdict v=new BuildingRules.Verdict(h.type);v.ax=h.ax;v.ay=h.ay;v.az=h.az;v.key=h.key;
            v.minX=h.minX;v.maxX=h.maxX;v.minZ=h.minZ;v.maxZ=h.maxZ;v.minY=h.minY;v.maxY=h.maxY;
            v.add(new RoomProbe.Point((byte)21,BuildingRules.ANCHOR_ITEM[h.type],h.ax,h.ay,h.az,0,0));return v;}
        java.util.List<int[]>animals=animals(level,h.type,a[0],a[1],a[2]);
        // Animals not loaded gives an unknown verdict, which apply answers with a retry.
        if(animals==null){BuildingRules.Verdict v=new BuildingRules.Verdict(h.type);v.unknown=true;return v;}
        context(b,h);
        return ENSEMBLES.probe(h.type,src,a[0],a[1],a[2],animals);
    }

    /** Maintenance once per second: forgetting, scheduled reviews, crier's reminders. */
    static void second(Bourg b,long now){
        // This runs once a minute per village, offset by id so villages do not all run on the same
        // tick. Valid records are never forgotten. FORGET is 36000 ticks, which is 30 minutes.
        if(Math.floorMod(now/20+b.id,60)==0)b.devSpecials.removeIf(h->{
            if(h.valid)return false;
            // Age counted from the last request.
            if(h.askedAt<=0)h.askedAt=now;
            return now-h.askedAt>=FORGET;});
        // Every 10 s, schedule the longest-unchecked building if its last check is old enough.
        if(!b.devSpecials.isEmpty()&&Math.floorMod(now/20+b.id+5,10)==0){
            Bourg.DevSpecial oldest=null;
            for(Bourg.DevSpecial h:b.devSpecials)if(h.dueAt<=0&&(oldest==null||h.checkedAt<oldest.checkedAt))oldest=h;
            if(oldest!=null&&now-oldest.checkedAt>=RETRY)oldest.dueAt=now;}
        // Every 5 minutes, the crier repeats the village's next request.
        if(Math.floorMod(now/20+b.id*11L,300)==0){
            int req=request(b);
            if(req>=0)TownDev.crierLine(b,BuildingRules.REQUESTS[req]+" !",now);}
        TownGare.second(b,now);TownAerodrome.second(b,now);
    }

    /** {@code y = MIN_VALUE} for a surface change without an exact point. */
    static void touch(Bourg b,int x,int y,int z,long now){
        for(Bourg.DevSpecial h:b.devSpecials){
            // The recorded bounds are widened by one block on every side.
            if(x<h.minX-1||x>h.maxX+1||z<h.minZ-1||z>h.maxZ+1)continue;
            // With an exact point, the height must also fall within the building (± 1).
            if(y!=Integer.MIN_VALUE&&(y<h.minY-1||y>h.maxY+1))continue;
            // First touch: read after DEBOUNCE.
            if(h.dueAt<=0){h.dueAt=now+DEBOUNCE;h.touchedAt=now;continue;}
            // Next touches postpone the reading, but never past touchedAt+DEBOUNCE_MAX.
            h.dueAt=Math.min(Math.max(h.dueAt,now+DEBOUNCE),h.touchedAt+DEBOUNCE_MAX);
        }
    }

    /**
     * Live animals around the anchor (horses for type 9, sheep for type 6), at most 64; empty for
     * other types, {@code null} if the entities of that area are not loaded.
     */
    static java.util.List<int[]>animals(ServerLevel level,int type,int x,int y,int z){
        if(type!=9&&type!=6)return java.util.List.of();
        // Missing entities give null, which callers treat as an unknown verdict instead of "no
        // animals".
        if(!TownFields.entitiesLoaded(level,x-14,z-14,x+15,z+15))return null;
        java.util.List<int[]>out=new java.util.ArrayList<>();
        // AABB bounds are doubles, so the box spans 30 blocks across, from x-14 to x+15, and from
        // y-4 to y+5 in height.
        net.minecraft.world.phys.AABB box=new net.minecraft.world.phys.AABB(x-14,y-4,z-14,x+15,y+5,z+15);
        Class<? extends net.minecraft.world.entity.Entity>cls=type==9
            ?net.minecraft.world.entity.animal.horse.AbstractHorse.class:net.minecraft.world.entity.animal.Sheep.class;
        for(net.minecraft.world.entity.Entity e:level.getEntitiesOfClass(cls,box,net.minecraft.world.entity.Entity::isAlive)){
            if(out.size()>=64)break;
            net.minecraft.core.BlockPos ap=e.blockPosition();
            out.add(new int[]{ap.getX(),ap.getY(),ap.getZ()});}
        return out;
    }

    /* ---- building detection ---- */

    /** Whether the village's bell (type 7) stands within 16 blocks of this column. */
    static boolean bellNear(Bourg b,int x,int z){
        return TownBuildings.placeNear(b,7,x,z,16)!=null;
    }

}
