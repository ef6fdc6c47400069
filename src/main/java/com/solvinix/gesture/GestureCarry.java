package com.solvinix.gesture;

import com.solvinix.Ranks;
import com.solvinix.network.GestureAlignPacket;
import com.solvinix.social.SocialToasts;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Porter : un joueur en porte un autre, qui devient un vrai passager du porteur.
 *
 * Entree (placement puis saisie), attente ou marche selon les deplacements du porteur,
 * puis sortie sur le clip `descente`. Toute la forme de la prise vit dans CarryLinks.Geo.
 * `startRiding` peut etre refuse par un autre mod, auquel cas le geste est abandonne.
 */
final class GestureCarry {

    /** Tick de la saisie, compte depuis le debut du clip. */
    static final int DUO_MOUNT = 13;
    /** Duree du clip d'entree. */
    static final int ENTRY_TICKS = 24;
    /** Tick de la depose, compte depuis le debut de la descente. */
    static final int DUO_DISMOUNT = 10;
    /** Duree de la descente. */
    static final int EXIT_TICKS = 22;
    /** Montee du mode scene. */
    static final int SCENE_MOUNT = 12;
    /** Depose du mode scene. */
    static final int SCENE_DISMOUNT = 153;

    // Vitesse horizontale lissee (blocs par tick) au-dessus de laquelle le porteur marche.
    static final double WALK_MIN = 0.02;
    /** ticks consecutifs pour confirmer la marche ou l'arret. */
    static final int WALK_CONFIRM = 2;
    /**
     * Consecutive slow ticks needed to go back to idle. It is twice WALK_CONFIRM, so a short pause
     * does not cut the walk cycle.
     */
    static final int STILL_CONFIRM = 4;
    /** ticks minimum entre deux changements de clip. */
    static final int MIN_DWELL = 6;

    /** au-dela, le geste est interrompu. */
    static final double MAX_APART = 4.0;

    private GestureCarry() {}

    enum Phase {
        /** placement du porte puis saisie. */
        ENTRY,
        /** porte, immobile. */
        IDLE,
        /** clip de marche du porteur. */
        WALK,
        /** descente. */
        EXIT
    }

    /** Etat d'un portage entre deux joueurs. */
    static final class Carry {

        final CarryLinks.Geo geo;
        final GestureDefs.Def def;
        final ServerPlayer carrier;
        final ServerPlayer carried;
        final boolean scene;
        final CarryLinks.Link link;

        GestureService.Active ac;

        /** Geste du porte. */
        GestureService.Active ap;

        Phase phase = Phase.ENTRY;

        /** Point ou le porte doit se placer avant la saisie. */
        Vec3 depart;

        /** Position du porteur une fois le placement verifie. */
        Vec3 anchor;

        /** Point de depose, calcule une seule fois. */
        Vec3 landing;

        /** Verification du placement. */
        long verifyAt;
        /** Tick de la saisie. */
        long mountAt;
        /**
         * Absolute game ticks, all set in start from the same start tick. dismountAt and end stay
         * at -1 until exit runs.
         */
        long entryEnd;
        long dismountAt = -1;
        long end = -1;
        /**
         * Tick of the last phase change, used with MIN_DWELL.
         */
        long lastSwitch;

        boolean verified;
        boolean mounted;

        /** Pose une seule fois. */
        boolean dismounted;
        /** un seul realignement tente. */
        boolean realigned;

        /**
         * Body yaw sent to the carried player at start, reused when the placement is realigned.
         */
        float carriedYaw;

        // vitesse horizontale lissee et derniere position du porteur
        double speed;
        /**
         * Carrier position on the previous tick. It is reset when IDLE begins, so the first
         * trackWalk step does not measure the whole entry.
         */
        double lx;
        double lz;
        int moving;
        int still;

        Carry(CarryLinks.Geo geo, GestureDefs.Def def, ServerPlayer carrier, ServerPlayer carried, boolean scene, float yaw) {
            this.geo = geo;
            this.def = def;
            this.carrier = carrier;
            this.carried = carried;
            this.scene = scene;
            // The link is created here but only becomes visible once CarryLinks.put is called.
            this.link = new CarryLinks.Link(carrier.getId(), carried.getId(), geo, yaw);
            this.link.carry = this;
        }

        /** Role du porte suffixe par l'id du porteur, pour que deux portages ne partagent pas le meme role. */
        String carriedRole(String role) {
            return role + "@" + carrier.getId();
        }
    }

    /** Verifie le terrain, cherche une orientation praticable, puis lance le placement et la saisie. */
    static void start(ServerPlayer carrier, ServerPlayer carried, GestureDefs.Def def) {
        CarryLinks.Geo geo = CarryLinks.geo(def.clip());
        if (geo == null) {
            return;
        }
        String why = null;
        String detail = null;
        Double floorY = GestureService.floorY(carrier);

        // Checks run in order, and only the first failing reason is kept in why.
        if (carrier.getAbilities().flying || carried.getAbilities().flying) {
            why = "Pas maintenant";
        } else if (carrier.isVehicle() || carried.isVehicle()) {
            why = "Indisponible";
        } else if (floorY == null || carrier.getY() - floorY > 1.25 || carrier.isInWater() || carrier.isInLava()) {
            why = "Il faut etre au sol";
        } else if (GestureService.onEntityDeck(carrier)) {
            why = "Pas sur un vaisseau : pose-toi sur un bloc du monde";
        }

        // Plusieurs orientations sont essayees, la premiere praticable est gardee.
        float yaw = Mth.wrapDegrees(carrier.getYRot());
        Vec3 feet = null;
        Vec3 from = floorY == null ? carrier.position() : new Vec3(carrier.getX(), floorY, carrier.getZ());
        if (why == null) {
            for (float turn : YAW_TRIES) {
                float tryYaw = Mth.wrapDegrees(carrier.getYRot() + turn);
                Vec3 want = from.add(CarryLinks.offset(tryYaw, geo.endX(), 0, geo.endZ()));
                Vec3 spot = GestureService.ground(carried, want.x, from.y, want.z);
                String warn = null;
                String info = null;
                // Allows a step of up to 0.6 blocks, plus a small margin for rounding.
                if (spot == null || Math.abs(spot.y - from.y) > 0.601) {
                    warn = spot == null ? GestureService.groundWhy(carried) : "Terrain trop en pente";
                    info = "carried spot " + (spot == null ? (GestureService.groundFail == 2 ? "blocked" : "no floor") : "step " + GestureService.fmt(spot.y - from.y));
                } else if (!GestureService.clear(carrier, from.add(0, carrier.getEyeHeight(Pose.STANDING), 0), spot.add(0, carried.getEyeHeight(Pose.STANDING), 0))) {
                    // le porteur doit voir le point du porte.
                    warn = "Un bloc vous separe";
                    info = "no sight to the carried spot";
                } else if (!rideFree(carrier, carried, from, tryYaw, geo)) {
                    // le porte doit tenir debout a la position qu'il aura une fois souleve.
                    warn = geo == CarryLinks.DOS ? "Plafond trop bas : il faut 3 blocs libres" : "Pas assez de place au-dessus";
                    info = "riding box blocked (top " + GestureService.fmt(from.y + geo.y() * 0.05859375 + 1.8) + ")";
                }
                // La premiere cause de refus est celle qu'on affiche.
                if (warn == null) {
                    yaw = tryYaw;
                    feet = spot;
                    why = null;
                    break;
                }
                // why is null on the first failing try, so the reason shown is the one for the
                // straight-ahead yaw.
                if (why == null) {
                    why = warn;
                    detail = info;
                }
            }
        }
        if (why != null) {
            GestureService.logRefusal(carrier, def.id(), "carry " + carried.getGameProfile().getName() + ": " + why
                + (detail == null ? "" : " | " + detail) + " | a.y=" + GestureService.fmt(carrier.getY()) + " b.y=" + GestureService.fmt(carried.getY()));
            SocialToasts.error(carrier, def.name(), why);
            SocialToasts.error(carried, def.name(), why);
            // The refusal clears the cooldown, so the players can try again at once.
            GestureService.clearCooldown(carrier, carried);
            return;
        }
        GestureService.endLoopingSolo(carrier);
        GestureService.endLoopingSolo(carried);

        // Le porte rallie son point de saisie.
        long now = GestureService.now(carrier);
        // Walking time at 0.2 blocks per tick, kept between stepTicks and 16. For example, 1.5
        // blocks gives ceil(7.5) = 8 ticks, arrive = now + 11 and start = now + 14.
        int dist = (int) Math.ceil(carried.position().distanceTo(feet) / 0.2);
        long arrive = now + 3 + Mth.clamp(dist, def.stepTicks(), 16);
        long start = arrive + 3;

        Carry carry = new Carry(geo, def, carrier, carried, false, Float.NaN);
        carry.depart = feet;
        // With start = 100, the placement is checked at 104, the lift happens at 113 and the entry
        // ends at 124.
        carry.verifyAt = start + 4;
        carry.mountAt = start + DUO_MOUNT;
        carry.entryEnd = start + ENTRY_TICKS;

        GestureService.Active a = new GestureService.Active(carrier, def);
        GestureService.Active b = new GestureService.Active(carried, def);
        // Both gestures share one Carry. Both are registered in ACTIVE, and tick later compares
        // them by identity.
        b.carry = carry;
        a.carry = carry;
        carry.ac = a;
        carry.ap = b;
        GestureService.ACTIVE.put(carrier.getUUID(), a);
        GestureService.ACTIVE.put(carried.getUUID(), b);
        CarryLinks.put(false, carry.link);

        float bodyYaw = Mth.wrapDegrees(yaw + geo.bodyEnd());
        carry.carriedYaw = bodyYaw;
        // Les deux joueurs sont alignes avant le debut du clip.
        PacketDistributor.sendToPlayer(carrier, new GestureAlignPacket(1, from.x, from.y, from.z, yaw, arrive, carry.entryEnd, false));
        PacketDistributor.sendToPlayer(carried, new GestureAlignPacket(1, feet.x, feet.y, feet.z, bodyYaw, arrive, -1, false));
        GestureService.broadcastStart(a, geo.clip(), "initiator", start, "", Float.NaN);
        GestureService.broadcastStart(b, geo.clip(), carry.carriedRole("partner"), start, "", Float.NaN);
    }

    /** Le devant d'abord. */
    private static final float[] YAW_TRIES = {0, 45, -45, 90, -90, 180};

    /** Empeche drop de se rappeler lui-meme pendant l'interruption. */
    private static boolean dropping;

    /** Verifie que la boite debout du porte est libre a la position qu'il occupera une fois
     * souleve de {CarryLinks.Geo#lift}. */
    private static boolean rideFree(ServerPlayer carrier, ServerPlayer carried, Vec3 from, float yaw, CarryLinks.Geo geo) {
        Vec3 at = from.add(CarryLinks.offset(yaw, geo.x(), geo.y() + geo.lift(), geo.z()));
        AABB box = carried.getDimensions(Pose.STANDING).makeBoundingBox(at).deflate(0.001);
        return carried.serverLevel().noCollision(carried, box);
    }

    /** Lien de portage du Triomphe, ou seul le geste du porte est suivi. */
    static Carry scene(GestureService.Active hero, ServerPlayer anchor, float sceneYaw) {
        Carry carry = new Carry(CarryLinks.TRIOMPHE, hero.def, anchor, hero.player, true, sceneYaw);
        carry.ap = hero;
        hero.carry = carry;
        CarryLinks.put(false, carry.link);
        return carry;
    }

    /** Ne fait avancer le portage que depuis le geste du porteur. */
    static void tick(GestureService.Active active, long now) {
        Carry c = active.carry;

        // En scene, on ne surveille que la monture.
        if (c.scene) {
            // In a scene, a missing vehicle only counts between the lift and the drop.
            if (c.mounted && !c.dismounted && c.carried.getVehicle() != c.carrier) {
                GestureService.abort(active, 6, null);
            }
            return;
        }

        // On relit l'etat enregistre : si l'un des deux gestes a ete remplace, on arrete l'autre.
        GestureService.Active ac = GestureService.ACTIVE.get(c.carrier.getUUID());
        GestureService.Active ap = GestureService.ACTIVE.get(c.carried.getUUID());
        // If either entry in ACTIVE is no longer this pair's gesture, only the gestures still
        // registered are aborted. This avoids stopping a gesture that replaced them.
        if (ac != c.ac || ap != c.ap) {
            if (ac == c.ac) {
                GestureService.abort(ac, 7, null);
            }
            if (ap == c.ap) {
                GestureService.abort(ap, 7, null);
            }
            return;
        }
        // The carried player's tick stops after the pair check. All state changes happen once per
        // tick, on the carrier's side.
        if (active != c.ac) {
            return;
        }
        ServerPlayer carrier = c.carrier;
        ServerPlayer carried = c.carried;

        // 16.0 is MAX_APART squared, compared against the squared distance.
        if (carrier.level() != carried.level() || carrier.distanceToSqr(carried) > 16.0) {
            GestureService.abort(ac, 6, "Trop loin, geste interrompu");
            return;
        }
        if (carrier.isPassenger() || carrier.isFallFlying() || carrier.getAbilities().flying
            || carrier.isSwimming() || carrier.isUnderWater() || carrier.isInLava()
            || carrier.isSleeping() || carried.isSleeping()) {
            GestureService.abort(ac, 4, "Geste interrompu");
            return;
        }

        switch (c.phase) {
            case ENTRY -> {
                if (!c.verified && now >= c.verifyAt) {
                    if (!GestureService.near(carried, c.depart)) {
                        // un seul realignement du porte avant d'abandonner.
                        if (!c.realigned) {
                            c.realigned = true;
                            // A second placement attempt: the realign is sent to arrive 13 ticks
                            // later and is checked 4 ticks after that. mountAt is pushed back so
                            // the lift never comes before the check.
                            long arrive = now + 3 + 10;
                            PacketDistributor.sendToPlayer(carried, new GestureAlignPacket(1, c.depart.x, c.depart.y, c.depart.z, c.carriedYaw, arrive, -1, false));
                            c.verifyAt = arrive + 4;
                            c.mountAt = Math.max(c.mountAt, c.verifyAt + 1);
                            GestureService.logRefusal(carried, c.def.id(), "carry placement retry (off by " + GestureService.fmt(carried.position().distanceTo(c.depart)) + ")");
                            return;
                        }
                        GestureService.logRefusal(carried, c.def.id(), "carry placement failed (off by " + GestureService.fmt(carried.position().distanceTo(c.depart)) + ")");
                        GestureService.clearCooldown(carrier, carried);
                        GestureService.abort(ac, 6, "Placement impossible : un obstacle bloque le passage");
                        return;
                    }
                    c.verified = true;
                    // The carrier's position at check time. From here on, any movement from this
                    // point aborts the gesture.
                    c.anchor = carrier.position();
                }
                // Une fois le placement verifie, le porteur ne doit plus bouger.
                if (c.verified && GestureService.movedFrom(carrier, c.anchor)) {
                    GestureService.abort(ac, 6, "Geste interrompu");
                    return;
                }
                if (!c.mounted) {
                    // Deja passager d'autre chose.
                    if (carried.isPassenger()) {
                        GestureService.abort(ac, 4, "Geste interrompu");
                        return;
                    }
                    // A refusal from startRiding aborts the gesture. There is no retry.
                    if (now >= c.mountAt && !mount(c)) {
                        GestureService.logRefusal(carried, c.def.id(), "carry: startRiding refused");
                        GestureService.abort(ac, 6, "Placement impossible");
                        return;
                    }
                } else if (carried.getVehicle() != carrier) {
                    GestureService.abort(ac, 4, "Geste interrompu");
                    return;
                }
                // Moving to IDLE resets the speed and counters to start from the current position.
                if (c.mounted && now >= c.entryEnd) {
                    c.phase = Phase.IDLE;
                    c.lastSwitch = now;
                    c.lx = carrier.getX();
                    c.lz = carrier.getZ();
                    c.speed = 0;
                    c.still = c.moving = 0;
                }
            }
            case IDLE, WALK -> {
                // Le porte doit toujours etre sur le porteur.
                if (carried.getVehicle() != carrier) {
                    GestureService.abort(ac, 4, "Geste interrompu");
                    return;
                }
                // s'accroupir lance la descente.
                if (carrier.isShiftKeyDown()) {
                    exit(c, now);
                    return;
                }
                trackWalk(c, now);
            }
            case EXIT -> {
                // Before the drop, losing the vehicle means the ride broke. After the drop it is
                // expected.
                if (!c.dismounted && carried.getVehicle() != carrier) {
                    GestureService.abort(ac, 4, null);
                    return;
                }
                if (!c.dismounted && now >= c.dismountAt) {
                    dismount(c);
                }
                // end is one tick past the clip, so the drop at dismountAt always happens first.
                if (now >= c.end) {
                    // les deux gestes se terminent ensemble.
                    GestureService.finish(c.ac);
                    GestureService.finish(c.ap);
                }
            }
        }
    }

    // Vitesse horizontale lissee du porteur, pour choisir entre attente et marche.
    private static void trackWalk(Carry c, long now) {
        ServerPlayer carrier = c.carrier;
        // en horizontal seulement.
        double dx = carrier.getX() - c.lx;
        double dz = carrier.getZ() - c.lz;
        c.lx = carrier.getX();
        c.lz = carrier.getZ();
        double instant = Math.sqrt(dx * dx + dz * dz);
        // un deplacement de plus d'un bloc en un tick ne compte pas comme de la marche.
        if (instant > 1) {
            instant = 0;
        }
        // et on lisse : un seul tick de mouvement ne lance pas un cycle de marche.
        c.speed = c.speed * 0.5 + instant * 0.5;
        if (c.speed > WALK_MIN) {
            c.moving++;
            c.still = 0;
        } else {
            c.still++;
            c.moving = 0;
        }
        // The counters keep running during the dwell. A walk confirmed during that time switches
        // as soon as it ends.
        if (now - c.lastSwitch < MIN_DWELL) {
            return;
        }
        if (c.phase == Phase.IDLE && c.moving >= WALK_CONFIRM) {
            switchClip(c, Phase.WALK, now);
        } else if (c.phase == Phase.WALK && c.still >= STILL_CONFIRM) {
            switchClip(c, Phase.IDLE, now);
        }
    }

    /** Bascule entre le clip d'attente et celui de marche. */
    private static void switchClip(Carry c, Phase to, long now) {
        // New clips start 3 ticks ahead so that both clients receive them before they begin.
        long at = now + 3;
        c.phase = to;
        c.lastSwitch = now;
        String role = c.carriedRole("partner");
        if (to == Phase.WALK) {
            String clip = c.geo.clip() + "_marche";
            GestureService.broadcastStart(c.ac, clip, "initiator", at, "", Float.NaN);
            GestureService.broadcastStart(c.ap, clip, role, at, "", Float.NaN);
        } else {
            // The idle pose reuses the entry clip, given ENTRY_TICKS, the length of the entry.
            GestureService.broadcastStartAt(c.ac, c.geo.clip(), "initiator", at, ENTRY_TICKS, Float.NaN);
            GestureService.broadcastStartAt(c.ap, c.geo.clip(), role, at, ENTRY_TICKS, Float.NaN);
        }
    }

    private static void exit(Carry c, long now) {
        // Guards against a second exit, for example from stop followed by a shift press.
        if (c.phase == Phase.EXIT) {
            return;
        }
        // With now = 100: at = 103, the drop happens at 113 and both gestures end at 126.
        long at = now + 3;
        float yaw = Mth.wrapDegrees(c.carrier.yBodyRot);
        c.phase = Phase.EXIT;
        c.dismountAt = at + DUO_DISMOUNT;
        c.end = at + EXIT_TICKS + 1;
        // Fixes the link yaw to the carrier's body yaw for the whole descent.
        c.link.yaw = yaw;
        c.ac.exiting = c.ap.exiting = true;
        ServerPlayer carrier = c.carrier;
        PacketDistributor.sendToPlayer(carrier, new GestureAlignPacket(3, carrier.getX(), carrier.getY(), carrier.getZ(), carrier.getYRot(), now, c.end + 2, false));
        String clip = c.geo.clip() + "_descente";
        GestureService.broadcastStart(c.ac, clip, "initiator", at, "", yaw);
        // The carried player's clip is turned by geo.facing from the carrier's yaw.
        GestureService.broadcastStart(c.ap, clip, c.carriedRole("partner"), at, "", Mth.wrapDegrees(yaw + c.geo.facing()));
    }

    /** Porte : lance la descente, que tick terminera. Pendant l'entree : interrompt. */
    static void stop(GestureService.Active active) {
        Carry c = active.carry;
        if (c == null || c.scene) {
            return;
        }
        // EXIT is left alone, because the descent that is already running ends it.
        if (c.phase == Phase.IDLE || c.phase == Phase.WALK) {
            exit(c, GestureService.now(active.player));
        } else if (c.phase == Phase.ENTRY) {
            GestureService.abort(active, 6, null);
        }
    }

    /** Monte le porte sur le porteur. Faux si l'etat ne le permet pas ou si un autre mod
     * refuse la monture. */
    static boolean mount(Carry c) {
        ServerPlayer carrier = c.carrier;
        ServerPlayer carried = c.carried;
        if (c.mounted || c.dismounted || carried.isPassenger() || carrier.isVehicle()
            || !carrier.isAlive() || !carried.isAlive()) {
            return false;
        }
        // Forced ride. A false result means another mod refused it.
        if (!carried.startRiding(carrier, true)) {
            return false;
        }
        c.mounted = true;
        syncPassengers(carrier);
        // Clears any fall distance from before the lift, so it is not applied after the ride.
        carried.resetFallDistance();
        // On repart de la position actuelle du porte.
        if (c.ap != null) {
            c.ap.lastPos = carried.position();
        }
        return true;
    }

    /**
     * Idempotent.
     */
    static void dismount(Carry c) {
        if (c.dismounted) {
            return;
        }
        // Set before any other work, so a dismount reached again during stopRiding returns at
        // once.
        c.dismounted = true;
        ServerPlayer carried = c.carried;
        if (!c.mounted) {
            // jamais monte : retirer le lien suffit.
            CarryLinks.remove(false, carried.getId());
            return;
        }
        if (carried.getVehicle() != c.carrier) {
            CarryLinks.remove(false, carried.getId());
            return;
        }
        // The landing is computed while the carried player still rides, from the current frame
        // yaw. Any value cached by landing() is replaced.
        float yaw = CarryLinks.frameYaw(c.link, c.carrier, 1f, c.carrier.level().getGameTime());
        c.landing = computeLanding(c, yaw);

        carried.stopRiding();
        // The link is removed even if the dismount is refused below.
        CarryLinks.remove(false, carried.getId());
        if (carried.getVehicle() == c.carrier) {
            Ranks.LOGGER.warn("Porter: dismount of {} refused by another mod", carried.getGameProfile().getName());
            return;
        }
        carried.resetFallDistance();

        // Le corps du porte reprend l'orientation de fin de prise.
        carried.setYBodyRot(yaw + c.geo.bodyEnd());

        // On ne deplace le porte que si le point de depose reste proche du porteur.
        Vec3 landingSpot = c.landing;
        // A landing point more than 4 blocks away, or in another level, is not applied. The player
        // stays where stopRiding left him.
        if (carried.level() != c.carrier.level() || landingSpot.distanceToSqr(c.carrier.position()) > 16.0) {
            return;
        }
        // sans connexion utilisable, on pose directement la position.
        if (carried.hasDisconnected() || !carried.isAlive() || carried.connection == null) {
            carried.setPos(landingSpot.x, landingSpot.y, landingSpot.z);
        } else {
            // Passengers are re-sent before the teleport, so clients see the ride ended before the
            // move.
            syncPassengers(c.carrier);
            carried.connection.teleport(landingSpot.x, landingSpot.y, landingSpot.z, carried.getYRot(), carried.getXRot());
        }
        GestureService.Active ap = GestureService.ACTIVE.get(carried.getUUID());
        if (ap != null && ap.carry == c) {
            ap.lastPos = carried.position();
        }
    }

    /** Renvoie la liste des passagers du porteur aux joueurs qui le suivent. */
    private static void syncPassengers(ServerPlayer carrier) {
        if (carrier.isRemoved()) {
            return;
        }
        carrier.serverLevel().getChunkSource().broadcastAndSend(carrier, new ClientboundSetPassengersPacket(carrier));
    }

    /**
     * Computed once and cached until dismount replaces it.
     */
    static Vec3 landing(Carry c) {
        if (c.landing == null) {
            c.landing = computeLanding(c, CarryLinks.frameYaw(c.link, c.carrier, 1f, c.carrier.level().getGameTime()));
        }
        return c.landing;
    }

    /**
     * Fallback order: floor at the carrier's level at the end point, a safe spot there, a safe
     * spot at four offsets around the carrier, the carrier's own spot, and finally where the
     * carried player already is.
     */
    private static Vec3 computeLanding(Carry c, float yaw) {
        ServerPlayer carrier = c.carrier;
        ServerPlayer carried = c.carried;
        // Point de fin de prise devant le porteur.
        Vec3 want = carrier.position().add(CarryLinks.offset(yaw, c.geo.endX(), 0, c.geo.endZ()));
        // D'abord un sol au niveau du porteur.
        Vec3 ground = GestureService.ground(carried, want.x, carrier.getY(), want.z);
        if (ground != null) {
            return ground;
        }
        // Sinon une place sure autour de ce point, puis autour du porteur.
        Vec3 near = safeNear(carried, want);
        if (near != null) {
            return near;
        }
        for (float[] o : AROUND) {
            near = safeNear(carried, carrier.position().add(CarryLinks.offset(yaw, o[0], 0, o[1])));
            if (near != null) {
                return near;
            }
        }
        // En dernier recours, sur le porteur s'il est au sol et que la place est libre, sinon sur place.
        ServerLevel level = carried.serverLevel();
        if (carrier.onGround() && level.noCollision(carried, carried.getDimensions(Pose.STANDING).makeBoundingBox(carrier.position()).deflate(0.001))) {
            return carrier.position();
        }
        return carried.position();
    }

    /** Cherche une place de descente sure autour du point, a plusieurs hauteurs. */
    private static Vec3 safeNear(ServerPlayer carried, Vec3 at) {
        BlockPos base = BlockPos.containing(at);
        for (int dy : DISMOUNT_DY) {
            Vec3 found = DismountHelper.findSafeDismountLocation(carried.getType(), carried.serverLevel(), base.above(dy), true);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static final float[][] AROUND = {{0, -16}, {16, 0}, {-16, 0}, {0, 16}};

    /**
     * Same height first, then one block up, then down to three blocks below.
     */
    private static final int[] DISMOUNT_DY = {0, 1, -1, -2, -3};

    /** Le porte est toujours depose, sinon il reste passager. En duo, le geste de l'autre
     * joueur est arrete aussi.
     */
    static void aborted(GestureService.Active active, String notice) {
        Carry c = active.carry;
        if (c == null) {
            return;
        }
        // Dismount comes first, so the carried player is never left riding, whichever side
        // aborted.
        dismount(c);
        if (c.scene) {
            return;
        }
        GestureService.Active other = active == c.ac ? c.ap : c.ac;
        // The other side is skipped if its gesture was already replaced or removed, so it is never
        // stopped twice.
        if (other == null || GestureService.ACTIVE.get(other.player.getUUID()) != other) {
            return;
        }
        // Removed from ACTIVE before it is stopped, so its own tick no longer matches this pair.
        GestureService.ACTIVE.remove(other.player.getUUID());
        GestureService.stopVisual(other, 7);
        if (notice != null && !other.player.hasDisconnected()) {
            GestureService.notice(other.player, other.def, notice);
        }
    }

    /** Seule la fin du geste du porte le depose. */
    static void finished(GestureService.Active active) {
        Carry c = active.carry;
        // Both gestures are finished at the end of the exit, but only the carried player's gesture
        // triggers the drop.
        if (c != null && active == c.ap) {
            dismount(c);
        }
    }

    static Carry carryOf(ServerPlayer p) {
        GestureService.Active a = GestureService.ACTIVE.get(p.getUUID());
        if (a != null && a.carry != null) {
            return a.carry;
        }
        // Sinon par le lien, cote porte puis cote porteur.
        CarryLinks.Link link = CarryLinks.get(false, p.getId());
        if (link == null) {
            link = CarryLinks.byCarrier(p.getId());
        }
        return link == null ? null : link.carry;
    }

    /** Interrompt le portage de ce joueur, quel que soit son role. */
    static void drop(ServerPlayer p) {
        // abort leads back here through aborted or dismount. This flag stops the loop.
        if (dropping) {
            return;
        }
        Carry c = carryOf(p);
        if (c == null) {
            return;
        }
        dropping = true;
        try {
            // Le geste qui mene le portage s'il est encore actif, sinon celui du porte,
            // sinon on depose directement.
            GestureService.Active lead = c.scene ? c.ap : c.ac;
            if (lead != null && GestureService.ACTIVE.get(lead.player.getUUID()) == lead) {
                GestureService.abort(lead, 4, null);
            } else if (c.ap != null && GestureService.ACTIVE.get(c.ap.player.getUUID()) == c.ap) {
                GestureService.abort(c.ap, 4, null);
            } else {
                dismount(c);
            }
        } finally {
            dropping = false;
        }
    }

    /** Vrai si la victime est actuellement portee par l'attaquant.
     */
    static boolean carriedBy(ServerPlayer victim, ServerPlayer attacker) {
        CarryLinks.Link link = CarryLinks.get(false, victim.getId());
        // True only between the lift and the drop, not during the entry or after the descent.
        return link != null
            && link.carrierId == attacker.getId()
            && link.carry != null
            && link.carry.mounted
            && !link.carry.dismounted;
    }

    /** Vrai si le joueur est actuellement porte. */
    static boolean isCarried(ServerPlayer player) {
        CarryLinks.Link link = CarryLinks.get(false, player.getId());
        return link != null && link.carry != null && link.carry.mounted && !link.carry.dismounted;
    }
}
