/*
 * Runs the local side of the arm-wrestling quick-time event. start arms it from a server state
 * packet: the arrow sequence, go and end ticks, fitted player names and key labels. Presses on the
 * four movement bindings are checked against the sequence, and each press is reported to the
 * server. The client tick disarms once the local clip leaves "bras_de_fer" or 40 ticks after
 * endTick, and signals each countdown step. The render pass draws the gauge and arrows, fading out
 * after the end. All handlers share the static state, which fix and advantage correct from server
 * messages.
 */
package com.solvinix.client.gesture;

import com.solvinix.gesture.GestureDefs;
import com.solvinix.network.GestureRequestPacket;
import com.solvinix.network.GestureStatePacket;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/** Moment charnière du bras de fer : entrées locales, timeline et overlay. */
@EventBusSubscriber(modid = "ranks", value = Dist.CLIENT)
public final class ArmQteClient {
    private ArmQteClient(){}
    private static final String[] DIGITS={"Go !","1","2","3"};
    private static final String HINT="Tape les fleches, sans te tromper !", FAULT="Faute !";
    /**
     * Tick offsets are in GestureClock ticks; POP_MS, MISS_MS and FADE_MS are wall-clock
     * milliseconds from GestureUi.ms.
     */
    private static final int NEXT=3, POP_MS=160, MISS_MS=260, FADE_MS=300;
    private static boolean armed,initiator; private static int idx=0;
    private static int lastDigit=-1;
    /**
     * graceUntil starts far in the past so that ownsMoveKeys is false until an end grace is set.
     */
    private static final byte[] SEQ=new byte[512]; private static long goTick,endTick,blockUntil,graceUntil=Long.MIN_VALUE/2;
    private static float adv=0f,shown=0f; private static long popMs=0,missMs=0,endMs=-1,lastFrameMs=0;
    private static String myFit="",oppFit=""; private static int oppFitW=0; private static final String[] KEYS={"","","",""};
    private static KeyMapping[] keysCache;

    /** Arme le QTE à partir de l'état reçu : séquence, échéances, noms et touches affichées. */
    static void start(GestureStatePacket m){
        Minecraft mc=Minecraft.getInstance(); if(mc.player==null)return; Font f=mc.font;
        armed=true; initiator="initiator".equals(m.role());
        GestureDefs.armSequence(m.fade(),SEQ); goTick=m.startTick();
        // turn is the duration in ticks, truncated and clamped to 0..2400; a non-finite value
        // gives 400. For example, 300.7 gives endTick = goTick + 300.
        float d=m.turn(); endTick=goTick+(Float.isFinite(d)?Math.max(0,Math.min(2400,(int)d)):400);
        idx=0; blockUntil=0L; shown=adv=0f; missMs=popMs=0; endMs=-1; lastDigit=-1;
        String[] names=QteUi.fitNames(f,mc.player.getGameProfile().getName(),m.next()==null?"":m.next());
        myFit=names[0]; oppFit=names[1]; oppFitW=f.width(oppFit);
        KeyMapping[] km=moveKeys(mc);
        for(int i=0;i<4;i++){ String s=km[i].isUnbound()?"?":km[i].getTranslatedKeyMessage().getString();
            // Labels longer than three characters fall back to the arrow glyph of the same index,
            // and unbound keys show "?".
            KEYS[i]=s.length()>3? GestureDefs.ARM_ARROWS[i]:s; }
    }
    /** Recale l'index et l'échéance de blocage envoyés par le serveur. */
    static void fix(int i,long b){ if(armed){ idx=Math.max(0,i); if(b>blockUntil)blockUntil=b; } }
    /**
     * Non-finite values are ignored; others are clamped to -1..1 and smoothed later in
     * onRenderGui.
     */
    static void advantage(float v){ if(Float.isFinite(v))adv=Math.max(-1f,Math.min(1f,v)); }
    /**
     * Resetting lastFrameMs makes the first smoothing step of the next event use dt 0.
     */
    static void clear(){ armed=false; endMs=-1; graceUntil=Long.MIN_VALUE/2; lastFrameMs=0; }
    /** Vrai tant que le QTE tient les touches de mouvement, délai de grâce de fin inclus. */
    static boolean ownsMoveKeys(){
        // The grace deadline keeps the movement keys held for a few ticks after disarming, while
        // the end clip plays.
        return (armed&&"bras_de_fer".equals(GestureClient.localClip()))||GestureClock.now()<graceUntil; }
    private static boolean live(){ return armed&&"bras_de_fer".equals(GestureClient.localClip()); }

    private static KeyMapping[] moveKeys(Minecraft mc){ Options o=mc.options;
        // The cache is rebuilt whenever keyUp is no longer the same KeyMapping instance.
        KeyMapping[] km=keysCache; if(km==null||km[0]!=o.keyUp) keysCache=km=new KeyMapping[]{o.keyUp,o.keyLeft,o.keyDown,o.keyRight};
        return km; }

    @SubscribeEvent
    public static void onKey(InputEvent.Key e){
        if(!armed||e.getAction()!=GLFW.GLFW_PRESS)return; Minecraft mc=Minecraft.getInstance();
        KeyMapping[] km=moveKeys(mc);
        // Index order up, left, down, right matches KEYS and the arrow indices; the first match
        // wins.
        for(int i=0;i<4;i++) if(km[i].matches(e.getKey(),e.getScanCode())){ press(mc,i); return; }
    }
    @SubscribeEvent
    public static void onMouse(InputEvent.MouseButton.Pre e){ if(!armed||e.getAction()!=GLFW.GLFW_PRESS)return;
        Minecraft mc=Minecraft.getInstance(); KeyMapping[] km=moveKeys(mc);
        for(int i=0;i<4;i++) if(km[i].matchesMouse(e.getButton())){ press(mc,i); return; } }

    private static void press(Minecraft mc,int dir){
        if(!live()||mc.player==null||mc.screen!=null||mc.getConnection()==null)return; long now=GestureClock.now();
        // Presses count only between goTick and endTick, and not during a block after a miss.
        if(now<goTick||now>endTick||now<blockUntil)return;
        // Every press is sent, hit or miss, with its direction and the local index; the server can
        // realign it through fix.
        PacketDistributor.sendToServer(new GestureRequestPacket(10,"",null,GestureRequestPacket.arrowArg(dir,idx),0.0,0.0,0.0));
        // A miss blocks input for 10 ticks, and the block deadline drives the fault display.
        if(dir==GestureDefs.armArrow(SEQ,idx)){ idx++; popMs=GestureUi.ms(); }
        else{ blockUntil=now+10; missMs=GestureUi.ms();
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BASS.value(),0.7f,0.5f)); }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e){
        if(!armed)return; if(Minecraft.getInstance().player==null){ clear(); return; }
        long now=GestureClock.now(); String clip=GestureClient.localClip();
        if(!"bras_de_fer".equals(clip)||now>endTick+40){ armed=false; endMs=GestureUi.ms();
            // Disarming records endMs for the fade; when the end clip is playing, movement keys
            // stay owned for 37 more ticks.
            if("bras_de_fer_fin".equals(clip)) graceUntil=now+34+3; return; }
        // The countdown window runs from 45 ticks before go to 1 tick after it.
        if(now<goTick-45||now>=goTick+2)return;
        // Un signal par marche du compte à rebours, 3→2→1, puis Go !.
        int st=now>=goTick?0:(int)Math.min(3,(goTick-now+14)/15); if(st==lastDigit)return; lastDigit=st;
        GestureUi.countdownTick(st==0);
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post ev){ if(!armed&&endMs<0)return;
        Minecraft mc=Minecraft.getInstance(); if(mc.player==null||mc.options.hideGui)return;
        long ms=GestureUi.ms(),now=GestureClock.now(); float alpha=1f;
        // After disarming, alpha falls linearly; 150 ms after the end it is 0.5. At FADE_MS, endMs
        // resets and drawing stops.
        if(armed){ if(!live()||now<goTick-45)return; }else{ long a=ms-endMs; if(a>=FADE_MS){endMs=-1;return;}
            alpha=1f-a/(float)FADE_MS; }

        // Lissage exponentiel de l'avantage affiché entre deux mises à jour réseau.
        float dt=lastFrameMs==0?0:Math.min(100,ms-lastFrameMs); lastFrameMs=ms;
        // dt is capped at 100 ms; with dt = 70 ms, the shown value closes about 63% of the gap,
        // since 1 - e^-1.
        shown+=(adv-shown)*(1f-(float)Math.exp(-dt/70f));
        GuiGraphics g=ev.getGuiGraphics(); Font f=mc.font; int w=g.guiWidth(),h=g.guiHeight(),cx=w/2;
        // The z offset of 200 draws the overlay above the other HUD layers.
        g.pose().pushPose(); g.pose().translate(0,0,200);
        if(alpha<1)GestureUi.beginAlpha(g,alpha);
        drawGauge(g,f,cx,h-82,now); drawArrows(g,f,cx,h-126,now,ms);
        if(alpha<1)GestureUi.endAlpha(g); g.pose().popPose(); }

    /** Jauge de force des deux joueurs et temps restant. */
    private static void drawGauge(GuiGraphics g,Font f,int cx,int gy,long now){
        long total=Math.max(1,endTick-goTick);
        // dur is the fraction of time left, full during the countdown; secs converts ticks at 20
        // per second.
        float dur=now<goTick?1f:GestureUi.clamp01((float)(endTick-now)/total), secs=(endTick-Math.max(now,goTick))/20f;
        // The sign is flipped for the non-initiator so that each player sees their own side of the
        // gauge.
        QteUi.gauge(g,f,cx,gy,initiator?shown:-shown,dur,secs,myFit,oppFit,oppFitW);
    }

    private static void drawArrows(GuiGraphics g,Font f,int cx,int ay,long now,long ms){
        boolean cd=now<goTick, blocked=!cd&&now<blockUntil; int want=GestureDefs.armArrow(SEQ,idx);
        float pop=popMs==0?0:1f-GestureUi.clamp01((ms-popMs)/(float)POP_MS), miss=missMs==0?0:1f-GestureUi.clamp01((ms-missMs)/(float)MISS_MS);
        // A blocked plate flashes between two reds every 90 ms; a hit fades from green back to
        // gold over POP_MS.
        int grow=!cd&&pop>0.5f?1:0, fc=blocked?((ms/90L&1L)==0?0xFFE06A50:0xFFD0563E)
            :pop>0? GestureUi.lerpCol(0xFFE2B23A,0xFF7FE0A0,pop):0xFFE2B23A; if(cd)fc=0xFF8E5F1A;
        // The plate grows by 1 px while a hit pop is above one half.
        int bx=cx-13-grow, by=ay-grow, bx2=cx+13+grow, by2=ay+26+grow; GestureUi.plate(g,bx,by,bx2,by2,fc);
        if(miss>0)g.fill(bx+2,by+2,bx2-2,by2-2,GestureUi.withAlpha(0x99E06A50,miss));
        // The same step formula as the tick handler, floored at 1 so that the digit never shows
        // "Go !" before go.
        if(cd){ int s=(int)Math.min(3,Math.max(1,(goTick-now+14)/15)); GestureUi.glyph(g,f,DIGITS[s],cx,ay+13,3,0xFFF2C96A); }
        else{ GestureUi.glyph(g,f,GestureDefs.ARM_ARROWS[want],cx,ay+13,3,blocked?0xFF8C7E6A:0xFFF4ECD8);
            String k=KEYS[want]; int kw=GestureUi.keycapW(f,k,true); GestureUi.keycap(g,f,cx-kw/2,ay+29,k,false,true); }
        // The three preview slots start at idx+1 after go, because the large plate shows the arrow
        // at idx.
        int first=cd?0:idx+1;
        for(int i=0;i<3;i++){ int tx=cx+18+i*20; GestureUi.plate(g,tx,ay+4,tx+18,ay+22,0xFF523B2C);
            GestureUi.glyph(g,f,GestureDefs.ARM_ARROWS[GestureDefs.armArrow(SEQ,first+i)],tx+9,ay+13,2,
                cd||blocked?0xFF8C7E6A:(i==0?0xFFE0D4C0:0xFFB0A595)); }
        String hint=null; int hc=0xFFE0D4C0;
        // Hint priority runs countdown hint, then fault while blocked, then "Go !" for the first
        // 15 ticks.
        if(cd){hint=HINT;} else if(blocked){hint=FAULT; hc=0xFFE06A50;}
        else if(now<goTick+15){hint=DIGITS[0]; hc=0xFF7FE0A0;}
        if(hint!=null)g.drawString(f,hint,cx-f.width(hint)/2,ay-12,hc,true);
    }
}
