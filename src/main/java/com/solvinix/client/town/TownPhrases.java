/*
 * Chooses what a town character says when spoken to, drawing on static French line banks keyed by
 * trade, current activity, garrison state, weather and time of day. pick is the main entry point.
 * It defers to a guest's own bank when the figure is a guest, and on every third call it may offer
 * a rumour about a place, with a rounded distance and a compass direction. Otherwise it builds a
 * weighted pool, samples it, and fills the tags with the town name, the founder, the figure's
 * trade and a randomly drawn neighbour's trade. garrisonLine and warCry serve soldier events and
 * cries separately. All of these share one random generator and one eight-slot history of recent
 * line hashes, so a line just spoken by any character is avoided by the next ones until clear
 * resets the history and the call counter.
 */
package com.solvinix.client.town;

import com.solvinix.network.town.BourgGarrisonPacket;
import com.solvinix.network.town.TownFigure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Banque de repliques par métier et par activité — petites histoires courtes, avec conseils et
 * anecdotes. {@link #pick} choisit une réplique en évitant les répétitions d'affilée.
 */
final class TownPhrases {
    /**
     * No instances are made; every bank, the history ring and the call counter are static and
     * shared by all callers.
     */
    private TownPhrases() {}

    /** Répliques par métier (index = TownIds.ownTrade). */
    private static final String[][] BY_METIER = {
        // PEASANT
        {
            "La terre est bonne cette annee, on aura du ble jusqu'aux genoux.",
            "Mes bras sont lourds, mais le grenier se remplit.",
            "Faut pas marcher dans les sillons, voyageur !",
            "Le seau est plus leger quand on chante.",
            "Les corbeaux ont encore picore les semis... maudites betes.",
            "A {bourg}, on se leve avec le soleil.",
            "Ma vache donne du lait comme une fontaine. Enfin presque.",
            "J'ai repare la cloture trois fois cette semaine.",
            "On dit que {fondateur} a plante le premier arbre d'ici.",
            "Un bon paysan regarde le ciel avant de regarder ses pieds.",
            "Si tu vois mon chien, dis-lui de rentrer.",
            "Le pain d'hier est encore meilleur trempe dans la soupe.",
            "Les champs ne se labourent pas tout seuls, helas."
        },
        // HAUSFRAU
        {
            "Mon panier est plein d'oeufs, attention en passant !",
            "Les herbes du jardin sentent bon apres la rosee.",
            "As-tu goute les pommes de {bourg} ? Les meilleures du pays.",
            "Je file la laine le soir, au coin du feu.",
            "Les poules ont encore trouve un trou dans la cloture.",
            "Le lavoir est plein de commeres, je file avant qu'on me retienne.",
            "Un voyageur ! Tu viens de loin ?",
            "Ma grand-mere disait : le sel et le soleil gardent la maison.",
            "J'ai cueilli des mures, j'en ai les doigts tout violets.",
            "Le boulanger m'a encore fait credit, il est bien brave.",
            "On prepare une tarte pour la fete, chut !",
            "Ne marche pas sur mes simples, ce sont des remedes.",
            "{fondateur} passe parfois nous saluer, c'est gentil."
        },
        // FAHRENDE
        {
            "Approche, approche ! Des etoffes venues de tres loin !",
            "Je ne marchande pas... enfin, un peu.",
            "Mon sac est plus lourd que ma conscience.",
            "Les routes sont sures autour de {bourg}, c'est bon pour le commerce.",
            "Trois pieces d'argent et c'est cadeau !",
            "J'ai vendu une poule a un chevalier ce matin. Une poule !",
            "Un bon marchand sait ecouter avant de parler.",
            "Les epices de l'orient valent leur poids en or.",
            "Le marche ouvre tot, les bonnes affaires partent vite.",
            "Tu as l'air d'un client avise, toi.",
            "On m'a vole une bourse hier. Enfin, je l'ai perdue.",
            "Mon pere vendait deja ici, du temps de {fondateur}.",
            "Garde tes pieces pres du coeur, voyageur."
        },
        // SMITH
        {
            "Le fer se bat tant qu'il est chaud !",
            "Attention aux etincelles, j'ai deja brule trois tabliers.",
            "Une bonne lame, c'est cent coups de marteau bien places.",
            "Les fers de cheval ne se forgent pas tout seuls.",
            "Tu as besoin d'un clou ? J'en ai des milliers.",
            "Mon enclume a cent ans, elle a connu {fondateur}.",
            "Le charbon coute cher, mais le feu ne ment pas.",
            "J'entends encore le marteau quand je dors.",
            "Une hache emoussee, c'est un bras fatigue.",
            "Le garde m'a encore apporte sa lance tordue.",
            "Si tu sais tenir un marteau, j'ai du travail.",
            "La forge de {bourg} ne s'eteint jamais vraiment.",
            "Pas le temps de causer, le metal refroidit !"
        },
        // TAVERNKEEPER
        {
            "Une chope de cervoise, voyageur ? La maison la brasse elle-meme.",
            "Ce soir, il y aura de la musique a la taverne !",
            "J'ai balaye trois fois ce matin, et regarde-moi ce sol !",
            "On raconte des histoires a dormir debout au comptoir.",
            "Le ragout mijote depuis l'aube.",
            "Les gardes ont une ardoise longue comme le bras.",
            "Ici, a {bourg}, on trinque a la sante de {fondateur} !",
            "Pas de bagarre dans ma taverne, sinon dehors !",
            "J'ai une chambre libre a l'etage, pas chere.",
            "Le vin du sud est arrive, il est fameux.",
            "Tu as une tete a aimer le fromage.",
            "Les ragots, c'est mon deuxieme metier.",
            "Assieds-toi, repose tes jambes de voyageur."
        },
        // SCRIBE
        {
            "Paix sur toi, voyageur.",
            "Je recopie ce livre depuis trois hivers.",
            "Le silence est une priere, la tienne aussi.",
            "L'encre gele quand il fait trop froid, c'est une epreuve.",
            "Les cloches marquent les heures, et les heures nous marquent.",
            "Lis-tu, voyageur ? Les lettres sont une lumiere.",
            "Le jardin des simples soigne bien des maux.",
            "Que la route te soit douce et le pain abondant.",
            "J'ai beni la premiere pierre de {bourg}.",
            "La patience est la plus belle des enluminures.",
            "Je prie pour les voyageurs perdus.",
            "Mon frere herboriste dit que la sauge guerit tout.",
            "Le monde est un grand livre, et tu en tournes les pages."
        },
        // WATCHMAN
        {
            "Circule, voyageur. Pas d'histoires a {bourg}.",
            "Je veille sur ces rues de l'aube au crepuscule.",
            "Ma lance n'a jamais servi qu'a decrocher des chats des arbres.",
            "Les loups restent loin quand on fait sa ronde.",
            "Garde ton arme au fourreau, ici c'est la paix.",
            "Le capitaine dit que je dors debout. C'est faux.",
            "J'ai jure fidelite aux couleurs de cette banniere.",
            "Les ennuis commencent toujours a la taverne.",
            "Si tu vois quelque chose de louche, tu me previens.",
            "{fondateur} m'a confie ces rues, je ne le decevrai pas.",
            "Mon casque gratte, mais il m'a deja sauve la tete.",
            "Rien a signaler. Comme d'habitude, et c'est tant mieux.",
            "Bonne route, et reste sur les chemins eclaires."
        },
        // CRIER
        {
            "Oyez, oyez ! Grande nouvelle a {bourg} !",
            "Le marche se tiendra demain sur la place, faites passer !",
            "Oyez ! Un chien perdu, tache brune, repond au nom de Croquette !",
            "Ma voix porte jusqu'au moulin, c'est mon gagne-pain.",
            "Oyez ! Par ordre de {fondateur}, la fete approche !",
            "J'annonce les nouvelles, bonnes ou mauvaises.",
            "Ma cloche est plus vieille que moi.",
            "Oyez ! Le pont est repare, on peut traverser !",
            "Si tu as une annonce, je la crie pour une piece.",
            "On m'entend avant de me voir, c'est le metier.",
            "Oyez, oyez ! Un voyageur est arrive en ville !",
            "Silence, j'echauffe ma voix.",
            "Les nouvelles vont plus vite que les chevaux."
        },
        // CHILD
        {
            "Tu veux jouer a chat ? C'est toi le chat !",
            "J'ai vu un renard pres du champ !",
            "Ma maman dit que je ne dois pas parler aux inconnus... bon, salut !",
            "Tu es un chevalier ? T'as une epee ?",
            "Je cours plus vite que le garde, je l'ai battu hier !",
            "Le forgeron m'a laisse tenir son marteau !",
            "A {bourg}, il y a un chat qui dort sur le puits.",
            "Quand je serai grand, je serai voyageur, comme toi !",
            "J'ai trouve un caillou qui brille !",
            "Chut, je joue a cache-cache.",
            "Tu me racontes une histoire ?",
            "Le tavernier donne des pommes si on est sage.",
            "Hihi ! Tu as de la boue sur les bottes !"
        },
        // DAME
        {
            "Bien le bonjour, voyageur. Vous etes de passage ?",
            "La broderie demande plus de patience que la guerre.",
            "Les jardins de {bourg} meritent un poete.",
            "J'attends des nouvelles de la cour, elles tardent.",
            "Ma famille sert {fondateur} depuis toujours.",
            "Un peu de tenue, je vous prie.",
            "Les fetes d'ici sont modestes, mais sinceres.",
            "J'ai commande une etoffe pourpre au marchand.",
            "La lecture est le plus doux des voyages.",
            "On dit que vous avez vu du pays. Racontez-moi.",
            "Le menestrel chante faux, mais avec coeur.",
            "Que votre route soit sure et votre bourse pleine.",
            "Le vent du soir sur les remparts est delicieux."
        },
        // HUNTER
        {
            "Les cerfs sont nerveux ces temps-ci.",
            "Une fleche, un repas. Pas de gaspillage.",
            "J'ai suivi une piste de sanglier jusqu'a la riviere.",
            "Marche doucement, les bois ont des oreilles.",
            "Mon arc est en if, le meilleur bois qui soit.",
            "Je connais chaque sentier autour de {bourg}.",
            "Les loups hurlent plus fort les nuits de pleine lune.",
            "Un bon chasseur rentre toujours avant la nuit.",
            "J'ai vu des traces etranges pres des collines.",
            "La viande sechee, c'est la vie en hiver.",
            "Si tu chasses, ne prends que ce qu'il te faut.",
            "{fondateur} m'a donne le droit de chasse, j'en suis fier.",
            "Le silence, c'est la moitie du gibier."
        },
        // MILLER
        {
            "La farine se met partout, meme dans mes reves.",
            "Le moulin tourne, le pain suit.",
            "Un sac de ble, un sac de farine, et un peu de sueur.",
            "Le vent est bon aujourd'hui, la meule chante.",
            "Tout {bourg} mange mon pain, et personne ne se plaint.",
            "Attention, je suis tout blanc, ne t'approche pas trop !",
            "Les souris adorent mon grenier, helas.",
            "La meule de pierre vient de la carriere du nord.",
            "Je me leve avant le coq, c'est dire.",
            "Un meunier honnete, ca existe, tu en as un devant toi.",
            "Le boulanger veut toujours plus de farine.",
            "{fondateur} m'a confie le moulin, c'est un honneur.",
            "Quand le vent tombe, je fais la sieste."
        },
        // ALCHEMIST
        {
            "Celle-ci rend invisible. Ou chauve. Je n'ai pas encore decide.",
            "Ne touche pas la bleue. Ni la verte. En fait, ne touche a rien.",
            "Mes sourcils repousseront, c'est un detail.",
            "L'alambic chante quand la potion est prete. Ou quand il va exploser.",
            "J'ai change le plomb en or ! Enfin, en plomb dore.",
            "Une goutte de ceci et tu cours comme un lievre. Deux gouttes, tu pondras peut-etre.",
            "Le soufre, ca sent mauvais, mais c'est l'odeur du progres.",
            "A {bourg}, on m'appelle quand le rhume dure trop. Ou quand la grange brule.",
            "Je suis {metier} de {bourg}, pas sorcier. La nuance est importante.",
            "Tu veux gouter ? C'est a la fraise. Je crois.",
            "{fondateur} m'a interdit les experiences apres minuit. Alors je commence a minuit moins une.",
            "Fais un pas en arriere. Non, deux.",
            "Il me faudrait de la verrue du Nether. Ca ne pousse pas sur les arbres.",
            "Demande {au_voisin} : ma derniere potion lui a rendu la voix. Plus forte qu'avant."
        },
        // HERBALIST
        {
            "La menthe pour le ventre, l'ortie pour les ennemis.",
            "La camomille calme les nerfs. Les miens surtout.",
            "Ce chaudron sent bon ? C'est de la sauge et un peu de mystere.",
            "Ma grand-mere soignait tout avec des orties. Elle se grattait beaucoup, par contre.",
            "Ne cueille jamais une fleur que tu ne connais pas. Sauf pour me l'apporter.",
            "Une tisane, voyageur ? Ca guerit la fatigue des jambes.",
            "Le pissenlit, ce n'est pas une mauvaise herbe, c'est une herbe incomprise.",
            "J'ai un remede contre le hoquet : une bonne frayeur. Bouh !",
            "Les abeilles et moi, on aime les memes fleurs.",
            "Le jardin de {bourg} sent meilleur apres l'orage.",
            "Je fais secher le thym au-dessus de la porte, ca chasse les mauvaises odeurs.",
            "{fondateur} a eu le nez bouche tout l'hiver. Plus maintenant.",
            "Tu as mauvaise mine. Tire la langue... bon, ca ira.",
            "Le meilleur remede, c'est la soupe {du_voisin}. Mais ne le repete pas."
        },
        // LIBRARIAN
        {
            "Selon mes calculs, la Terre est plate. Enfin, presque.",
            "J'ai lu tous les livres de {bourg}. Les deux.",
            "Un sage a dit : qui lit en marchant se cogne aux portes. C'etait moi.",
            "Savais-tu que les etoiles ne tombent jamais ? Elles sont trop bien rangees.",
            "Je cherche le mot qui veut dire 'chercher un mot'. Je cherche encore.",
            "L'encre, c'est le sang des idees. Et des doigts aussi, regarde.",
            "Si tu m'apportes un livre, je t'en raconte trois.",
            "La bibliotheque est le seul endroit ou le silence fait du bruit.",
            "J'ecris l'histoire de {bourg}. Pour l'instant, chapitre un : il pleut.",
            "{fondateur} m'a demande combien il y a de grains dans un sac de ble. J'en suis a quatre mille.",
            "Une citation par jour : 'Qui va lentement arrive tard.' C'est de moi.",
            "Ne me derange pas, je pense. Enfin, je pensais.",
            "J'ai trouve une erreur dans un vieux grimoire. Il manquait une virgule. Et un chapitre.",
            "Je suis {metier} du village, j'ai reponse a tout. Sauf a tes questions."
        },
        // ENCHANTER
        {
            "J'ai transforme le chat du meunier. Il etait deja un chat ? Alors c'est reussi.",
            "Ne regarde pas la gemme trop longtemps, elle adore ca.",
            "La magie, c'est comme la cuisine : un peu trop de poudre et tout explose.",
            "Mon apprenti a fait pousser des oreilles a une chaise. On l'a gardee, elle ecoute bien.",
            "Les etageres murmurent des formules. Tu entends ? Non ? Moi non plus.",
            "J'ai prevu la pluie pour demain. Ou pour hier. Le temps est capricieux.",
            "Le lapis, c'est l'encre des etoiles. Et ca coute une fortune.",
            "Fais un voeu. Non, pas celui-la.",
            "Mon chapeau est plus vieux que {bourg}. Et plus sage aussi.",
            "La tour est pleine de livres qui se lisent tout seuls la nuit.",
            "{fondateur} m'a demande de faire pleuvoir de l'or. J'ai fait pleuvoir des grenouilles. Presque pareil.",
            "Un jour, je ferai voler un mouton. Pour la science.",
            "Chut, je compte les fils du destin. Mille et un, mille et deux...",
            "Recule, voyageur, mes etincelles mordent."
        },
        // WEAVER
        {
            "Ce bleu, c'est de la guede. Trois semaines de cuve !",
            "Clac, clac... le metier chante toute la journee.",
            "Une bonne laine, ca se sent sous les doigts. La tienne gratte un peu.",
            "J'ai tisse la banniere de {bourg}. Les couleurs, c'est moi qui les ai choisies.",
            "Tu as un fil qui depasse, la. Non, ne tire pas !",
            "La garance donne le rouge, l'oignon le jaune, et la patience tout le reste.",
            "Les potins passent plus vite que la navette, et ce n'est pas peu dire.",
            "Il me faut de la laine blanche, les moutons font greve.",
            "J'en ai entendu de belles sur {voisin}... mais je ne dirai rien. Enfin, presque.",
            "Une cape pour l'hiver ? Il faudra attendre l'hiver d'apres.",
            "Le secret d'une bonne trame : ne jamais compter les rangs a voix haute.",
            "{fondateur} porte une tunique que j'ai tissee. Elle lui va comme un gant. Un grand gant.",
            "La laine de {bourg} est la plus douce du pays. Touche !",
            "Un fil a l'endroit, un fil a l'envers, et un ragot entre les deux."
        },
        // CARTOGRAPHER
        {
            "Au nord, la carte dit 'ici des dragons'. J'ai dessine un dragon.",
            "J'ai dessine {bourg} trois fois. Il grandit plus vite que mon encre.",
            "Le monde est plus grand qu'on le croit. Mes pieds le confirment.",
            "Une boussole, c'est une amie qui montre toujours le meme chemin. Le nord.",
            "Tu viens d'ou ? Montre-moi sur la carte. Ah non, ca c'est une tache de soupe.",
            "Il reste des coins blancs sur mes cartes. Ce sont les plus beaux.",
            "J'ai marche jusqu'au bout du monde. Il y avait une riviere.",
            "Les routes changent, les montagnes restent. Enfin, en general.",
            "Il me faut du papier, toujours du papier. Le monde ne se dessine pas sur la main.",
            "Si tu te perds, suis la riviere. Ou demande {au_voisin}, c'est plus rapide.",
            "{fondateur} veut une carte avec son nom en grand. Je l'ai ecrit sur une montagne.",
            "Le soleil se couche a l'ouest. Je l'ai verifie trois fois.",
            "Une carte fausse vaut mieux que pas de carte. Enfin, pas toujours.",
            "Mes jambes ont plus voyage que tous les marchands reunis."
        },
        // ARCHER
        {
            "Une pomme sur la tete ? Seulement la tienne.",
            "La cible ne bouge pas, c'est pour ca que je la touche.",
            "Tirer, c'est respirer. Et surtout ne pas eternuer.",
            "J'ai gagne le concours de {bourg}. J'etais le seul inscrit, mais quand meme.",
            "Une bonne fleche, c'est une plume, un bois droit et beaucoup de patience.",
            "Ne passe jamais entre moi et la cible. Jamais.",
            "Mon arc s'appelle Berthe. Ne demande pas pourquoi.",
            "Les plumes d'oie, c'est le mieux. Les oies ne sont pas d'accord.",
            "J'entraine les gardes. Ils visent tres bien les murs.",
            "Le vent tourne, il faut viser un peu a gauche. Toujours a gauche.",
            "{fondateur} a promis une bourse au meilleur tireur. J'attends toujours.",
            "Si tu entends 'toc', c'est la cible. Si tu entends 'aie', ce n'est pas la cible.",
            "Il me faudrait des fleches, j'en perds une par jour dans le foin.",
            "L'oeil, la main, la corde. Le reste, c'est de la chance."
        },
        // BUTCHER
        {
            "Du jambon fume au feu de hetre, rien de moins.",
            "Un client m'a demande un roti sans viande. Je l'ai envoye {au_voisin}.",
            "Le fumoir tourne jour et nuit, ca sent bon jusqu'au puits.",
            "Mon couperet est plus aiguise que la langue du crieur.",
            "Les saucisses, c'est un art. Un art qui se mange.",
            "Choisis bien ton morceau, voyageur. Le meilleur est toujours derriere.",
            "Je me leve avant le coq. Et le coq le sait, il se mefie.",
            "Un bon boucher a les bras solides et le coeur tendre.",
            "A {bourg}, on mange bien. C'est un peu grace a moi.",
            "Le sel, la fumee et le temps : voila ma recette.",
            "{fondateur} adore mes terrines. Il en prend toujours deux.",
            "Non, je ne vends pas le chien du paysan. Il est juste venu dire bonjour.",
            "Il faut un bon billot, et ne jamais compter ses doigts devant les clients.",
            "Ce jambon a pendu tout l'hiver. Il a plus de patience que moi."
        },
        // BAKER
        {
            "Le pain de {bourg} croustille jusqu'au chateau.",
            "Je petris avant l'aube, le pain n'attend pas.",
            "Le meunier m'a vendu de la farine avec un caillou dedans. Un seul. Une fois. Je n'oublie pas.",
            "Une miche chaude, voyageur ? Elle sort du four.",
            "La farine, j'en ai partout. Meme dans les oreilles.",
            "Le levain, c'est vivant. Je lui parle le matin.",
            "Pas de pain sans ble, pas de ble sans pluie. Merci la pluie.",
            "J'ai brule une fournee une seule fois. On en parle encore.",
            "Les enfants volent les croutes. Je fais semblant de ne pas voir.",
            "{fondateur} veut une brioche pour la fete. Grosse comme une roue.",
            "Le four est chaud comme le coeur de {bourg}.",
            "Ma pelle a pain a cent ans, elle enfourne presque toute seule.",
            "Il me faut des oeufs et du ble. Beaucoup. Tout le temps.",
            "Une fougasse a l'ail ? Garde tes distances apres, voyageur."
        },
        // STONECUTTER
        {
            "Cette pierre ? Elle tiendra mille ans. Ou jusqu'a mardi.",
            "Un mur droit, c'est un mur heureux.",
            "J'ai pose la premiere pierre de {bourg}. Elle etait un peu de travers.",
            "Un jour, je batirai une cathedrale. En attendant, je fais des marches.",
            "Le mortier, c'est la colle des siecles.",
            "Ecoute la pierre : si elle sonne creux, c'est que c'est ta tete.",
            "La poussiere, c'est ma seconde peau.",
            "Il me faudrait des paves, beaucoup de paves. Le chemin est long.",
            "{fondateur} veut une tour plus haute que les nuages. On commence par le rez-de-chaussee.",
            "Tac, tac, tac... la chanson du macon.",
            "Le granit est tetu, comme moi.",
            "Un pont, c'est un mur couche qui rend service.",
            "Si tu vois une fissure, c'est decoratif.",
            "Je taille, je taille, et la pierre finit toujours par dire oui."
        },
        // KNIFE GRINDER (remouleur)
        {
            "Je te les rends si fins qu'ils coupent le vent.",
            "Couteaux, ciseaux, haches ! Tout ce qui coupe, je le rends meilleur !",
            "Les ciseaux des dames sont les plus exigeants. Les dames aussi.",
            "La meule tourne, les etincelles dansent.",
            "Un couteau emousse, c'est un couteau triste.",
            "J'essaie le fil sur un poil du bras. Il m'en reste plus beaucoup.",
            "La pierre, l'eau et le bras : voila tout le secret.",
            "Les gardes m'apportent leurs epees. Ils devraient apporter leur courage aussi.",
            "A {bourg}, il n'y a pas une lame que je n'aie touchee.",
            "{fondateur} a une dague de famille. Je l'ai affutee dix fois, elle n'a jamais servi.",
            "Un bon fil, ca s'entend : ca chante sur la meule.",
            "Attention aux doigts. Les miens ont l'habitude.",
            "Le silex, c'est mon pain. Et le fer, mon beurre.",
            "Je tourne la manivelle jusque dans mes reves."
        },
        // ARMORER (armurier)
        {
            "Ce casque a sauve trois tetes. Dont une vide.",
            "Une cotte de mailles, c'est dix mille anneaux et beaucoup de jurons.",
            "Les gardes cabossent tout. Moi, je decabosse.",
            "Une armure doit etre solide et legere. Ou au moins solide.",
            "J'ai essaye le heaume du capitaine. Il sent le fromage.",
            "Le cuir pour la souplesse, le fer pour la confiance.",
            "Un coup de lime ici, un coup de chiffon la, et c'est comme neuf.",
            "Les gardes de {bourg} brillent grace a moi. Surtout au soleil.",
            "{fondateur} veut une armure doree. Je lui ai dit : tu vas briller, mais pas longtemps.",
            "Une bonne armure se transmet de pere en fils. Avec les bosses.",
            "Il me faut du fer et du cuir, toujours plus.",
            "Le forgeron fait des clous, moi je fais des chevaliers.",
            "Si ca tinte, c'est bien fait. Si ca grince, c'est la faute du client.",
            "J'ai poli ce plastron si fort que je me vois dedans. Pas mal du tout."
        },
        // BEEKEEPER (apiculteur)
        {
            "Elles m'aiment. Enfin, elles me piquent avec amour.",
            "Le miel de {bourg} est dore comme un coucher de soleil.",
            "La fumee les calme. Moi aussi, d'ailleurs.",
            "Ne fais pas de grands gestes, elles detestent l'agitation.",
            "Une ruche, c'est un village en petit. Avec une reine, par contre.",
            "Bzzz... pardon, je parle abeille couramment.",
            "Le voile, ce n'est pas pour la mode. Quoique.",
            "J'ai ete pique onze fois cette semaine. Record a battre.",
            "Les fleurs du jardin donnent un miel parfume.",
            "{fondateur} met mon miel dans son the. Il dit que ca rend sage.",
            "Un pot de miel contre trois services. C'est le tarif.",
            "Les abeilles dansent pour se montrer les fleurs. J'ai essaye, ca ne marche pas.",
            "Il me faut des bouteilles, beaucoup, pour le miel.",
            "N'approche pas trop, elles ont mauvais caractere ce matin."
        },
        // SHEPHERD (berger)
        {
            "Quarante-deux... quarante-trois... non, celui-la je l'ai deja compte.",
            "Mes moutons me connaissent mieux que ma famille.",
            "Les loups ? Un coup de houlette et ils comprennent.",
            "La solitude des collines, ca fait du bien. Mais un peu de compagnie aussi.",
            "Quand je siffle, tout le troupeau arrive. Sauf Pompon.",
            "La laine de cet hiver sera epaisse, les betes le sentent.",
            "Je dors parfois avec les moutons. Ils ronflent moins que mon cousin.",
            "Un berger sans chien, c'est un berger qui court beaucoup.",
            "Les meilleurs paturages sont pres de {bourg}, crois-moi.",
            "{fondateur} m'a confie le troupeau. Je ne l'ai pas perdu. Enfin, pas tout.",
            "Il me faudrait du ble et des longes, les betes ont faim de liberte.",
            "Le ciel du soir annonce le temps du lendemain. Ce soir, il dit 'mouton'.",
            "Mon chapeau me protege du soleil, de la pluie et des questions.",
            "Si tu vois un mouton noir, ne lui dis rien, il est susceptible."
        },
        // FISHER (pêcheur)
        {
            "Il etait grand comme ca ! Non, comme ca !",
            "La patience, c'est la moitie de la peche. L'autre moitie, c'est mentir.",
            "Chut, tu fais peur aux poissons.",
            "J'ai attrape une botte ce matin. La droite. Je cherche la gauche.",
            "Le poisson mord mieux quand il pleut. Moi aussi, d'ailleurs.",
            "Un bon fil, un bon hamecon et un bon chapeau.",
            "Les truites de {bourg} sont les plus malignes du pays.",
            "Le plus gros s'est echappe. C'est toujours le plus gros qui s'echappe.",
            "Je peche depuis l'aube. Les poissons font la grasse matinee.",
            "{fondateur} a peche ici une fois. Il a attrape un rhume.",
            "Il me faudrait du fil et un peu de morue, pour l'appat.",
            "Le bouchon bouge ! Ah non, c'est le vent.",
            "Un jour sans poisson, c'est quand meme un jour au bord de l'eau.",
            "Les mouettes me volent tout. Elles ont un abonnement."
        },
        // MECHANIC (mécanicien)
        {
            "Si ca tourne, c'est que ca marche. Si ca fume, cours.",
            "Un engrenage de travers et c'est tout le village qui grince.",
            "J'ecoute la machine : elle me dit qu'elle a faim. D'huile.",
            "Un jour, tout {bourg} tournera tout seul. Et moi, je ferai la sieste.",
            "Les roues dentees, c'est comme les gens : il faut qu'elles s'entendent.",
            "Ne touche pas le levier rouge. Ni le bleu. Ni aucun levier.",
            "Il me faut de l'andesite et des pepites de fer. Beaucoup.",
            "Ce mecanisme ? Il fait la soupe. Enfin, il fera la soupe.",
            "Ca cliquete bien aujourd'hui, c'est bon signe.",
            "{fondateur} m'a demande une machine a tout faire. J'ai fait une machine a rien faire. Elle marche tres bien.",
            "Ma cle a plus de travail que moi.",
            "Les lunettes, c'est pour les etincelles. Et pour avoir l'air serieux.",
            "Tout ce qui tourne finit par s'arreter. Sauf ma langue.",
            "J'ai regle la porte {du_voisin}, elle s'ouvre toute seule maintenant. C'est voulu."
        },
        // TRAVELLER
        {
            "Le train de midi ? Il passe quand il veut.",
            "J'ai vu tant de villages... mais celui-ci sent bon le pain.",
            "Ma malle pese le poids de tous mes souvenirs.",
            "Je viens de loin, et je repars plus loin encore.",
            "Les rails chantent avant que le train arrive. Ecoute.",
            "On m'avait dit que {bourg} etait accueillant. C'est vrai.",
            "J'attends depuis l'aube. Le quai et moi, on est devenus amis.",
            "Un voyageur sans malle, c'est un vagabond. Avec une malle, c'est un aventurier.",
            "La-bas, au sud, les gens parlent avec les mains. Ici, avec le coeur.",
            "{fondateur} ? On parle de lui jusque dans les auberges du nord.",
            "Mon billet ? Je l'ai mange. J'avais faim.",
            "Il me faudrait du pain pour la route et une carte, je me perds toujours.",
            "Le retard, c'est la politesse des trains.",
            "Chaque gare a son odeur. Celle-ci sent la pluie et la vapeur."
        },
        // BARD
        {
            "Je compose une ballade sur {fondateur}. Ca rime avec rien.",
            "Tralala... pardon, je repete.",
            "Ma voix enchante les foules. Et fait fuir les chats.",
            "Une chanson pour une piece ! Deux pieces, et je m'arrete.",
            "Le luth a perdu une corde, la chanson a perdu un couplet.",
            "J'ai chante devant un roi. Il dormait, mais c'etait un roi.",
            "A {bourg}, les gens dansent bien. Surtout quand ils ne savent pas.",
            "Ecoute ce refrain : 'Oh {bourg}, oh {bourg}...' Bon, je n'ai pas encore la suite.",
            "La musique adoucit les moeurs. Et les gardes aussi, parfois.",
            "Mon tambourin rythme la fete, mon ventre rythme les repas.",
            "Une ballade triste ? Une ballade gaie ? Je n'ai que des ballades moyennes.",
            "Il me faut des cordes, mon luth n'en a plus que trois.",
            "Le soir, a la taverne, je deviens une legende. Le matin, beaucoup moins.",
            "J'ecris une chanson sur {voisin}. Pour l'instant, elle s'appelle 'Oups'."
        },
        // CARPENTER
        {
            "Cette chaise ? Elle tient debout. Toi, je ne sais pas.",
            "Le bois, il faut l'ecouter avant de le couper.",
            "Une table bancale, c'est une table qui a du caractere.",
            "La sciure, ca sent la foret. J'en ai jusque dans le lit.",
            "J'ai fait toutes les portes de {bourg}. Elles grincent par amitie.",
            "Le chene pour la force, le sapin pour la vitesse, le noyer pour la beaute.",
            "Mesure deux fois, coupe une fois. Ou coupe deux fois, ca va plus vite.",
            "Mon crayon est toujours derriere mon oreille. Sauf quand je le cherche.",
            "Il me faut des planches et des batons, toujours.",
            "{fondateur} m'a commande un trone. Pour l'instant, c'est un tabouret.",
            "Un bon rabot, c'est un ami qui lisse les problemes.",
            "Ce coffre ? Il a trois tiroirs. Dont un qui s'ouvre.",
            "Les clous, c'est pour ceux qui ne savent pas faire des tenons.",
            "Repose-toi sur ce banc, voyageur. Il est solide. Je crois."
        },
        // POTTER
        {
            "Celui-la est fele ? Non, c'est decoratif.",
            "L'argile, c'est de la terre qui a de l'ambition.",
            "Ma roue tourne, mes pots aussi, et parfois ma tete.",
            "J'ai les mains sales et le coeur propre.",
            "Un pot pour la soupe, un pot pour le miel, un pot pour ranger les pots.",
            "Le four de {bourg} cuit mes pots mieux que n'importe ou.",
            "Tu as casse un pot ? Ca porte bonheur. Surtout a moi, je le revends.",
            "La terre rouge du ruisseau fait les plus beaux vases.",
            "Il me faut de la glaise et des briques pour le four.",
            "{fondateur} a un vase de moi sur sa table. Il met des cuilleres dedans.",
            "Un pot de travers, c'est un pot qui a vecu.",
            "L'argile ne ment jamais : si tu es presse, elle le sait.",
            "Mes doigts ont la couleur de la riviere.",
            "Ce vase a une histoire. Il est tombe deux fois."
        },
        // SWORDSMAN
        {
            "Garde haute ! Non, l'autre haute.",
            "J'ai vaincu cent adversaires. Enfin, cent mannequins.",
            "Un pas en avant, un pas en arriere, et surtout ne tombe pas.",
            "Les gardes de {bourg} s'entrainent avec moi. Ils progressent. Lentement.",
            "La discipline, c'est se lever quand le lit dit non.",
            "L'epee prolonge le bras. Le bouclier prolonge la prudence.",
            "Dans ma jeunesse, j'ai tenu un pont tout seul. Il etait petit, le pont.",
            "Saluer avant le combat, c'est la moindre des choses.",
            "Ce mannequin ne m'a jamais battu. Mais il est coriace.",
            "{fondateur} tient son epee comme une cuillere. Je travaille dessus.",
            "Il me faut une epee de fer et du cuir, les miennes sont fatiguees.",
            "Le courage, ca s'apprend. La peur aussi, d'ailleurs.",
            "Encore une fois ! Et cette fois, les yeux ouverts.",
            "Un bon guerrier dort bien et mange mieux."
        },
        // STABLE HAND (palefrenier)
        {
            "Elle mord, mais seulement les gens qu'elle n'aime pas.",
            "Un cheval bien brosse, c'est un cheval qui galope fier.",
            "Le foin, l'eau et une caresse : c'est tout ce qu'ils demandent.",
            "Les chevaux de {bourg} sont les mieux soignes du pays.",
            "Celui-la a une ruade terrible. Je l'appelle Douceur.",
            "Je parle aux chevaux. Ils repondent mieux que les gens.",
            "Une pomme pour le cheval, une pomme pour moi. C'est le marche.",
            "L'ecurie sent le foin et le cuir, la meilleure odeur du monde.",
            "Il me faut du foin, toujours du foin. Et des pommes.",
            "{fondateur} monte comme un sac de farine. Le cheval ne se plaint pas.",
            "Ne passe jamais derriere un cheval. C'est la premiere lecon. Et parfois la derniere.",
            "Je brosse, je brosse, et il se roule dans la boue. C'est la vie.",
            "Les sabots, il faut les curer tous les jours, sinon ca boite.",
            "Ce poulain sera rapide, je le sens dans ses genoux."
        },
        // BUILDER
        {
            "Ce sera fini pour la Saint-Glinglin.",
            "Une planche, un clou, et un juron. On avance.",
            "L'echafaudage tient. Ne saute pas dessus quand meme.",
            "On batit {bourg} pierre par pierre. Et planche par planche.",
            "Le chantier avance. Pas vite, mais il avance.",
            "Mon marteau connait toutes les poutres de la ville.",
            "Le toit est presque fini. Il manque juste le toit.",
            "Il me faudrait de l'echafaudage et des buches, beaucoup.",
            "{fondateur} veut une nouvelle aile. Je lui ai dit : on n'est pas des oiseaux.",
            "Le plan dit ici. Mon instinct dit la. On a coupe la poire en deux.",
            "Un bon batisseur regarde en haut et marche prudemment en bas.",
            "Des que la pluie s'arrete, on reprend. Elle ne s'arrete jamais.",
            "J'ai porte cent planches aujourd'hui. Mon dos les a toutes comptees.",
            "Chaque maison de {bourg} a un peu de ma sueur dedans. Pas dans la soupe, rassure-toi."
        },
        // FLORIST
        {
            "Une rose pour ta belle ? Ou pour ta vache, je ne juge pas.",
            "Les fleurs disent ce que les gens n'osent pas dire.",
            "Le muguet porte bonheur. Le pissenlit, il porte surtout des graines.",
            "Un bouquet pour la fete ? Je fais aussi les couronnes.",
            "Les jardins de {bourg} me donnent les plus belles tulipes.",
            "J'ai vendu un bouquet a un garde. Il rougit encore.",
            "La lavande pour dormir, la rose pour aimer, l'ortie pour se venger.",
            "Mes fleurs fanent moins vite quand je leur chante.",
            "Il me faut de la poudre d'os et des rosiers, le jardin a soif.",
            "{fondateur} m'achete des fleurs chaque semaine. Pour qui ? Mystere.",
            "Sens-moi ca ! Ca sent le printemps.",
            "Une fleur fanee, c'est une fleur qui a eu une belle vie.",
            "Les abeilles me volent mon pollen. On s'arrange.",
            "Je fais des bouquets pour {voisin}. Toujours en cachette."
        },
        // 36, 37 : pas de banque propre
        null,
        null,
        // WOODCUTTER (bucheron)
        {
            "Un arbre abattu, deux pousses replantees. C'est la regle.",
            "Le chene, c'est du solide. Le bouleau, c'est pour le feu.",
            "Ecarte-toi quand je crie \u00ab Timber \u00bb ! Enfin, \u00ab Attention \u00bb !",
            "Ma hache a un nom. Je ne te le dirai pas.",
            "Les buches de {bourg} chauffent tout le village cet hiver.",
            "Je ne coupe que les vieux arbres. Les jeunes, je les salue.",
            "Une bonne hache, ca s'aiguise tous les soirs.",
            "Tu sens la resine ? C'est le parfum de la foret.",
            "Le menuisier me prend mes plus belles planches. Il a l'oeil.",
            "Mes epaules portent plus de bois qu'une charrette.",
            "La foret donne, mais il ne faut pas la vider.",
            "Si tu veux du bois, demande. Ne coupe pas mes arbres !",
            "{fondateur} a plante ce bosquet. Moi, je l'entretiens.",
            "La pile pres du mat grandit. Ca, c'est du travail !"
        },
        // MINER (carrier)
        {
            "En bas, il fait toujours la meme temperature. Pratique.",
            "Je creuse la roche, pas les tresors. Les tresors, c'est pour les reveurs.",
            "Ma lanterne et moi, on se connait depuis longtemps.",
            "Tu entends ce toc toc ? C'est la pierre qui repond.",
            "Un etai de plus, et la galerie tiendra cent ans.",
            "La pierre de {bourg}, c'est la meilleure du pays.",
            "Du gravier, du silex, un peu de charbon. Une bonne journee.",
            "Je remonte couvert de poussiere, mais content.",
            "Le macon me doit trois tas de pierres. Il le sait.",
            "Ne descends jamais sans lumiere, voyageur.",
            "La roche est dure, mais je suis plus tetu qu'elle.",
            "Les enfants croient que je parle aux nains. Je les laisse croire.",
            "{Voisin} veut des pierres ? Il faudra attendre la fin de la journee.",
            "Le soir, je tousse un peu. C'est la poussiere qui s'en va."
        },
        // PAVER (paveur)
        {
            "Une rue bien pavee, c'est un village qui se tient droit.",
            "Je ne pose pas les paves, je les soigne. Les joueurs les posent.",
            "Un pave qui bouge, et c'est une cheville tordue. Pas chez moi !",
            "Toc, toc, toc... celui-la est bien assis maintenant.",
            "La rue de {bourg} est la plus propre du pays. Demande a qui tu veux.",
            "Ma brouette grince, mais elle n'a jamais lache.",
            "Les charrettes, c'est mon pire ennemi. Et la pluie.",
            "{fondateur} a fait de belles rues. Moi, je les garde belles.",
            "Un coup de balai le matin, et la journee commence bien.",
            "Mes genoux connaissent chaque pave du village.",
            "Marche au milieu, voyageur, les bords sont fragiles.",
            "Quand il pleut, j'ecoute l'eau couler entre les paves. Ca me dit tout."
        }
    };

    // Répliques par activité (0-255).
    private static final String[][] BY_ACTIVITY = new String[256][];

    /** Répliques qui parlent d'un voisin ({voisin}, {au_voisin}, {du_voisin}). */
    private static final String[] NEIGHBOUR = {
        "Tu as croise {voisin} ? On se dispute la meme table a la taverne.",
        "{Voisin} dit que mon travail est facile. Je l'invite a essayer !",
        "Si tu cherches {voisin}, demande au puits : tout le monde passe par la.",
        "Je dois une faveur {au_voisin}. Une grosse.",
        "Le travail {du_voisin} fait du bruit, mais c'est le bruit de {bourg}."
    };

    static {
        // Each act call puts a bank of lines into the BY_ACTIVITY slot for that activity code.
        // pick uses the slot only while the figure is busy with that activity and not walking. A
        // second act call for the same code would replace the earlier bank.
        act(33, "Chut, ca mord !", "Ne bouge pas, il tourne autour de l'hamecon.");
        act(45, "Ici, l'eau est profonde. Les gros dorment au fond.", "Pas besoin de ponton pour attraper le diner !");
        act(46, "Un trou, deux trous... ce brochet m'a tout dechire.", "Un noeud de plus et il tiendra jusqu'a l'hiver.");
        act(47, "Trois jours au vent et ils seront parfaits.", "Ne touche pas, ils sechent !");
        act(48, "Poisson frais ! Peche ce matin !", "Une truite pour ta soupe, voyageur ?");
        // A bank may hold a single line. With weight 2 in pick, that line still gets two entries
        // in the pool.
        act(49, "Pas maintenant, il tire comme un boeuf !");
        act(50, "Tu as vu la taille de la bete ?!");
        act(24, "Recule, je vise. Encore un peu... la !", "Pas un bruit, je retiens mon souffle.");
        act(17, "Pas maintenant, ca va deborder !", "Ne respire pas trop fort, c'est volatil.");
        act(21, "Ne coupe pas le flux, je suis au milieu d'un sort !", "Les glyphes s'agitent quand on les regarde.");
        act(43, "Zzz... hein ? Quoi ? Je ne dormais pas !", "Mmh... cinq minutes encore...");
        act(36, "Tu veux une chanson ? J'en connais une sur toi.", "Tape du pied, voyageur, c'est le refrain !");
        act(37, "Boum, tchac ! Tu sens le rythme ?");
        act(35, "Tu as vu passer un train ? Grand, qui fume ?", "S'il ne vient pas, je repars a pied. Enfin, demain.");
        act(26, "Recule, les eclats volent !");
        act(32, "Chut, je compte. Tu m'as fait perdre le fil.");
        act(31, "Doucement ! Elles sont nerveuses aujourd'hui.");
        act(34, "Tu entends ce cliquetis ? Moi non plus. C'est grave.");
        act(29, "N'approche pas, les etincelles brulent !");
        act(28, "Attention les yeux, ca vole !");
        act(22, "Ne me fais pas perdre le compte des fils !");
        act(20, "Chut... je suis au plus beau du chapitre.");
        act(23, "Regarde, on est la. Ou la. Bon, quelque part par ici.");
        act(18, "Ne marche pas sur la camomille !");
        act(19, "Encore trois tours et ce sera pret. Ou quatre.");
        act(27, "Attention, c'est chaud ! Tu veux gouter ?");
        act(38, "Recule, la sciure pique les yeux.");
        act(40, "Un, deux, trois ! Garde ! Salut !");
        act(41, "Tout doux, ma belle, tout doux...");
        act(30, "Il me va bien, ce casque, non ?");
        act(39, "Ne me parle pas, il va s'effondrer !");
        act(42, "Attention la tete, ca descend !");
        // Garnison.
        act(96, "Chut, je mange.", "Elle est bonne, cette soupe !", "Un bol chaud, rien de tel apres la garde.");
        // These garrison activity banks are looked up by activity code exactly like the trade
        // activities above. They are separate from the state banks that garrisonPools adds.
        act(97, "Pas de resquille, j'etais la avant !", "Encore trois devant moi...");
        act(98, "Un bol chacun ! Suivant !", "Doucement, ca deborde !");
        act(99, "Silence dans les rangs !", "Je ne bouge pas, c'est l'appel.");
        act(100, "Ce casque est de travers, soldat.", "Bien. Tres bien. Rompez.");
        act(101, "Touche !", "Garde haute, garde haute !");
        act(102, "Bandez... Tirez !", "Dans la cible, comme d'habitude.");
        act(103, "Halte ! Ah, c'est toi.", "Je surveille. Rien ne m'echappe.");
        act(104, "Une, deux ! Une, deux !", "Au pas, au pas !");
        act(105, "Un casque qui brille, c'est un soldat fier.", "Encore une tache... la !");
        act(106, "J'attends l'intendant... et la soupe.", "Mon ventre fait plus de bruit que le tambour.");
        act(107, "Je rentre un peu chez moi.", "A bientot, les gars...");
        act(108, "Lourd, ce sac. C'est bon signe !", "Place, place, vivres pour la garde !");
        // Lines here may use {bourg}; fill substitutes it once a line is drawn from the pool.
        act(52, "Recule ! Les copeaux volent !", "Encore trois coups et il tombe.", "Han ! Han ! Ce chene est coriace.");
        act(53, "Lourd, mais ca chauffera tout l'hiver !", "Place, place, ca arrive !");
        act(54, "Je peigne, je ne tonds pas. Elle est plus contente comme ca.", "Doucement, ma belle, je demele juste la laine.", "Regarde ce ballot, aussi doux qu'un nuage !");
        act(55, "Chut, ne fais pas peur aux poules.", "Un, deux, trois oeufs... et un tout chaud !");
        act(56, "Attention aux eclats !", "Toc, toc... la pierre est bonne ici.");
        act(57, "Bien droit, la pile ! Sinon tout tombe.", "Encore un peu de place pres du mat.");
        act(58, "Toc, toc... bien assis, ce pave.", "Attention, ne marche pas la, ca prend !");
        act(59, "Un coup de balai et la rue brille.", "Ces feuilles, elles reviennent toujours.");
        act(60, "Celui-la etait de travers. Voila.", "On le souleve, on egalise, on le repose.");
        act(61, "Place, place, la brouette passe !", "Des cailloux pour les trous de la rue.");
        // Gare.
        act(62, TownPhrasesGare.SIGNAL);
        // The slot holds the very array that TownPhrasesGare exposes, not a copy made here. Its
        // lines go through the same weighting and filling as the literal banks.
        act(63, TownPhrasesGare.WATCH);
        // Aérodrome.
        act(124, TownPhrasesAero.WINDSOCK);
        // The aerodrome banks are registered the same way, taking four consecutive activity codes
        // from 124 to 127.
        act(125, TownPhrasesAero.SKY);
        act(126, TownPhrasesAero.MARSHAL);
        act(127, TownPhrasesAero.GOGGLES);
    }

    /**
     * The activity is masked to 0..255 so it always indexes the 256-slot table. For example, 256
     * lands in slot 0 and -1 lands in slot 255. The varargs array itself is what gets stored.
     */
    private static void act(int activity, String... lines) {
        BY_ACTIVITY[activity & 0xff] = lines;
    }

    /**
     * Réplique de garnison selon le type d'événement (80-86), puisée dans la banque
     * correspondante en évitant les répétitions. Repli : refus des vivres.
     */
    static String garrisonLine(int kind, TownClient.Fig f) {
        // Event kinds 80 to 86 each select one soldier bank. Any other value, including codes
        // outside that range, falls back to the refused-food bank.
        String[] pool = switch (kind) {
            case 80 -> SOLDIER_HUNGRY;
            case 81 -> SOLDIER_MEAL;
            case 82 -> SOLDIER_PROMOTED;
            case 83 -> SOLDIER_LEAVE;
            case 84 -> SOLDIER_RETURN;
            case 85 -> SOLDIER_SALUTE;
            case 86 -> SOLDIER_ROLLCALL;
            default -> SOLDIER_REFUSE;
        };
        // The first draw is made here. The loop below checks it against the shared history and
        // redraws while it is rejected.
        String s = pool[RNG.nextInt(pool.length)];
        // remember is checked at most four times, on draws one to four. If all four are rejected,
        // a fifth draw is returned without being checked or recorded. The check runs on the raw
        // template before {bourg} is replaced, whereas pick records filled text.
        for (int tries = 0; tries < 4 && !remember(s); tries++) {
            s = pool[RNG.nextInt(pool.length)];
        }
        // The neighbour is passed as -1 because these soldier lines only use {bourg}. fill
        // therefore returns right after the town and founder replacements.
        return fill(s, f.bourg, f.metier, -1);
    }

    /** Cri d'un soldat pour son bourg : deux fois sur trois le cri de la garnison (synchro serveur)
     *  s'il existe, sinon un cri par défaut avec le nom du bourg. */
    static String warCry(TownClient.Fig f) {
        // Looks up the synchronised garrison data for the figure's town. A null result means no
        // garrison is known, and the default cry list is used.
        BourgGarrisonPacket g = TownGarrisonClient.view(f.bourg.id);
        // An unnamed town is referred to as "notre village", the same fallback that fill uses.
        String town = f.bourg.name == null || f.bourg.name.isEmpty() ? "notre village" : f.bourg.name;
        // nextInt(3) is non-zero two times in three, so a town with a garrison uses its own cry in
        // roughly two of every three calls.
        if (g != null && RNG.nextInt(3) != 0) {
            // The garrison's cry is formatted with the town name. An empty result means no usable
            // custom cry, so the code falls through to the defaults.
            String c = BourgGarrisonPacket.cry(g.cry(), town);
            if (!c.isEmpty()) {
                return c;
            }
        }
        // Only {bourg} is replaced here, directly rather than through fill, and every SOLDIER_CRY
        // entry uses just that tag. This line is not checked against the history.
        return SOLDIER_CRY[RNG.nextInt(SOLDIER_CRY.length)].replace("{bourg}", town);
    }

    /**
     * Ajoute au pool les répliques de garnison : l'intendant prend sa propre banque ; un soldat
     * en tenue parle selon son état de service, avec un cri de guerre s'il n'a pas faim.
     */
    private static void garrisonPools(TownClient.Fig f, List<String> pool) {
        // A figure whose trade is 36 gets the steward bank at weight 3. It returns before the
        // outfit check, so this figure never gets a state bank or a war cry. pick also uses
        // STEWARD as the own bank for trade 36, so the steward ends up with four copies of each
        // line.
        if (TownIds.metier(f.metier) == 36) {
            add(pool, STEWARD, 3, false);
            return;
        }
        // A figure without a garrison outfit adds nothing here. Its pool is then made only of
        // trade, activity, neighbour, weather and time lines.
        if (f.gSkin == 0) {
            return; // pas de tenue de garnison : rien à ajouter
        }
        // States 0, 2 and 3 have dedicated banks. Any other value, including 1 or unexpected
        // codes, uses the sated bank.
        String[] state = switch (f.gState) {
            case 0 -> SOLDIER_FED;          // bien nourri
            case 2 -> SOLDIER_HUNGRY;       // affamé
            case 3 -> SOLDIER_LEAVE;        // sur le départ
            default -> SOLDIER_SATED;       // rations correctes
        };
        // Weight 3 makes service-state lines the strongest group in the pool. For example, 12 fed
        // lines become 36 entries against 13 entries from a 13-line trade bank.
        add(pool, state, 3, false);
        // The cry is drawn once while the pool is built and added as a single entry. Whether it
        // uses the garrison's cry or a default is decided here, not when the pool is sampled.
        // Hungry soldiers get no cry, while departing soldiers do.
        if (f.gState != 2) {
            pool.add(warCry(f));
        }
    }

    /**
     * Added at weight 2 when it rains at the figure or anywhere in the level, but only when there
     * is no thunder.
     */
    private static final String[] RAIN = {
        "Quelle pluie ! Mes bottes prennent l'eau.",
        "Il pleut des cordes, rentre vite au sec.",
        "La pluie, c'est bon pour les champs, pas pour le moral.",
        "J'ai oublie mon capuchon, evidemment."
    };
    /**
     * Takes precedence over RAIN: during a thunderstorm only these lines are added for the
     * weather.
     */
    private static final String[] STORM = {
        "L'orage gronde, ne reste pas sous un arbre !",
        "Ce tonnerre me fait trembler les os."
    };
    /**
     * Used for day times 0 to 5999 after reduction modulo 24000.
     */
    private static final String[] MORNING = {
        "Belle matinee a {bourg}, n'est-ce pas ?",
        "Le coq a chante, la journee commence.",
        "Rien de tel que l'air frais du matin."
    };
    /**
     * Used for day times 6000 to 11999.
     */
    private static final String[] AFTERNOON = {
        "Le soleil tape, un peu d'ombre ne serait pas de refus.",
        "L'apres-midi passe vite quand on travaille."
    };
    /**
     * Used for the short window from 12000 to 13799.
     */
    private static final String[] EVENING = {
        "Le soir tombe, on allume les lanternes.",
        "Bientot l'heure de la soupe.",
        "Les ombres s'allongent sur {bourg}."
    };
    /**
     * Used for everything from 13800 to 23999.
     */
    private static final String[] NIGHT = {
        "Il est tard, voyageur. Les rues ne sont pas sures la nuit.",
        "Chut, le village dort.",
        "Les etoiles sont belles ce soir."
    };
    /** Modèles de ouï-dire pour un lieu : nom, distance, direction. */
    private static final String[][] RUMOUR_WARP = {
        {"Il parait qu'un lieu nomme « ", " » vaut le detour, a ", " ", "..."},
        {"On raconte qu'il existe « ", " », a ", " ", ". Tu devrais aller voir !"},
        {"Un marchand m'a parle de « ", " », a ", " ", ", parait-il."},
    };
    /** Modèles de ouï-dire pour un belvédère : panorama plutôt que curiosité. */
    private static final String[][] RUMOUR_BELVEDERE = {
        {"Il parait qu'un panorama, « ", " », domine le pays a ", " ", "..."},
        {"Du haut de « ", " », on verrait jusqu'a la mer. C'est a ", " ", "."},
        {"Les voyageurs parlent d'un point de vue, « ", " », a ", " ", "."},
    };

    // ----- Soldats : banque par état de service (le cri vient de la garnison). -----
    /** Affamé : le grenier est vide. */
    private static final String[] SOLDIER_HUNGRY = {
        "J'ai le ventre qui gargouille...",
        "Le grenier sonne creux, chef.",
        "Une croute de pain, et je monte la garde jusqu'a l'aube.",
        "On ne tient pas une lance le ventre vide.",
        "Si le grenier reste vide, je rentre chez ma mere.",
        "Meme la soupe d'hier me ferait envie.",
        "Le sergent dit d'attendre. Mon ventre, lui, n'attend pas.",
        "Un soldat affame, c'est un soldat qui reve de jambon.",
        "Quelqu'un a pense a remplir le grenier ?",
        "Ma ceinture a gagne deux trous cette semaine.",
        "Je reve de ragout depuis l'appel...",
        "Pas de vivres, pas de vigueur. C'est la regle.",
    };

    /** Bien nourri : le moral est haut. */
    private static final String[] SOLDIER_FED = {
        "Une bonne soupe, ca vous remet d'aplomb !",
        "Le sergent a dit : demain, salve a l'aube !",
        "Bien nourri, bien arme : que les rivaux viennent !",
        "Le grenier est plein, le moral aussi.",
        "Trois sortes de vivres cette semaine. On mange comme des seigneurs !",
        "Avec un ventre pareil, je tiendrais la breche seul.",
        "Pour {bourg}, je marcherais jusqu'a la mer.",
        "L'intendant fait des miracles avec une louche.",
        "On s'entraine dur, on mange bien. Simple.",
        "Tu as vu nos tabards ? Aux couleurs de {bourg} !",
        "Garde a vous, et le sourire avec.",
        "Un jour, je serai capitaine. Tu verras.",
    };

    /** Rations correctes : la garde terne. */
    private static final String[] SOLDIER_SATED = {
        "La ration etait correcte. Un peu de variete ne ferait pas de mal.",
        "Du pain, encore du pain... Un fromage, peut-etre ?",
        "On mange a sa faim, c'est deja ca.",
        "Ma lance est propre, mon bol aussi.",
        "Rien a signaler sur la place.",
        "Le service, c'est l'attente. Et la soupe.",
        "On veille sur {bourg}, jour et nuit.",
        "Si tu croises l'intendant, parle-lui de saucisses.",
    };

    /** Au départ : les vivres ont manqué. */
    private static final String[] SOLDIER_LEAVE = {
        "Je pars quelques jours. Je reviendrai quand le grenier chantera.",
        "Ma mere fait la meilleure soupe du pays. A bientot !",
        "Dites au capitaine que je reviens. Promis.",
        "Le ventre vide, la route est longue...",
        "Je garde mon grade, hein ! Je reviens vite.",
        "Remplissez le grenier, et je serai la a l'appel.",
        "Mon baluchon est leger. Comme mon assiette.",
        "Prenez soin de {bourg} sans moi.",
    };

    /** De retour au poste : le grenier s'est rempli. */
    private static final String[] SOLDIER_RETURN = {
        "Me revoila ! Il parait que la soupe est de retour ?",
        "Ah, l'odeur du grenier plein !",
        "Je reprends mon poste, sergent !",
        "Vous m'avez manque, les gars. La soupe aussi.",
        "Present ! Pret a servir {bourg} !",
        "Rentre au pays, le ventre content d'avance.",
        "Alors, qui a garde ma place dans la file ?",
        "De retour sous la banniere de {bourg} !",
    };

    /** Salutation : un mot bref et martial. */
    private static final String[] SOLDIER_SALUTE = {
        "Mes respects !",
        "A vos ordres !",
        "Garde a vous ! Le seigneur du village !",
        "Tout est calme, rien a signaler !",
        "La garnison de {bourg} vous salue !",
        "Honneur a vous !",
        "Poste tenu, tout va bien !",
        "Bienvenue, la garde veille !",
    };

    /** À l'appel : les présents se font connaître. */
    private static final String[] SOLDIER_ROLLCALL = {
        "Present !", "Present, sergent !", "Ici !", "Au rang !",
        "Present et le ventre plein !", "Present... a peu pres.",
        "Toujours la !", "Pret !",
    };

    /** Distribution du repas. */
    private static final String[] SOLDIER_MEAL = {
        "A la soupe !", "Soupe et pain pour tout le monde !", "La louche est servie !",
        "Mangez chaud, les gars !", "Un bol chacun, pas de resquille !",
        "Ca sent bon le ragout !", "Repas pour la garde de {bourg} !",
        "En file, bol tendu !",
    };

    /** Promotion : un galon de plus sur la manche. */
    private static final String[] SOLDIER_PROMOTED = {
        "Un galon de plus ! Merci, mon capitaine !",
        "Je ne decevrai pas {bourg} !",
        "Sergent, moi ? Je n'y crois pas !",
        "Ce galon, je le dois a la soupe !",
        "Promu ! Ma mere va etre fiere.",
        "A mon tour de crier les ordres !",
        "Honneur a la garnison !",
        "Je porterai ce galon avec fierte.",
    };

    /** Vivres proposés qui sont refusés. */
    private static final String[] SOLDIER_REFUSE = {
        "Ca ? Ca ne se mange pas, voyons.",
        "L'intendant a dit non : ce n'est pas un vivre.",
        "Merci, mais je tiens a mes dents.",
        "On ne nourrit pas une garnison avec ca !",
        "Gardez ca pour les poules.",
        "Ca sent bizarre... non merci.",
        "Le grenier n'en veut pas.",
        "Pas de ca dans ma soupe !",
    };

    /** Cri d'un soldat par défaut — {bourg} remplace le nom. */
    private static final String[] SOLDIER_CRY = {
        "Pour {bourg} et pour la soupe !",
        "{bourg} ! {bourg} !",
        "La garde de {bourg} ne recule pas !",
        "Debout, {bourg} !",
        "Haut les lances pour {bourg} !",
        "Rien ne passe, foi de {bourg} !",
        "Aux armes, pour {bourg} !",
        "Vive la garnison de {bourg} !",
    };

    /** Registre de l'intendant : sérieux et comptable. */
    private static final String[] STEWARD = {
        "Le grenier se tient, mais il faudra le remplir.",
        "Une ration par soldat, pas une miette de plus.",
        "J'ai tout note dans le registre.",
        "Trois sortes de vivres : le secret d'une garde heureuse.",
        "Qui a pris une miche sans la noter ?",
        "Un tapis roulant jusqu'au grenier, quelle merveille !",
        "La soupe est a l'heure, comme toujours.",
        "Sans moi, la garnison mangerait ses bottes.",
        "Je compte, je recompte, et je soupire.",
        "Les sacs sont lourds, mais la garde est contente.",
    };

    // ----- Anti-répétition : les dernières répliques tenues ne sont pas reprises. -----
    private static final int[] HISTORY = new int[8];
    /**
     * Index of the next HISTORY slot to overwrite. It cycles through 0 to 7, so the oldest
     * remembered hash is the one replaced.
     */
    private static int historyPos;
    /**
     * Counts pick calls since the last clear, guest calls included. Each multiple of three opens a
     * rumour attempt.
     */
    private static int talks;
    /**
     * A single unseeded generator shared by every draw in this class. It covers pool sampling,
     * neighbour choice, rumour choice and cry selection.
     */
    private static final Random RNG = new Random();

    /**
     * Choisit une réplique pour le PNJ. Un invité parle depuis sa propre banque ; sinon, une fois
     * sur trois, un ouï-dire du bourg ; sinon, mélange de son répertoire métier, de la garnison,
     * de son activité, des voisins, de la météo et de l'heure, en excluant les répliques d'affilée.
     */
    @SuppressWarnings("null")
    static void pick(Minecraft mc, TownClient.Fig f, String[] out, UUID[] rumour) {
        // The town supplies the rumours, the neighbour candidates and the names used by fill.
        TownClient.Bourg b = f.bourg;
        // Incremented before any branch, so guest calls also advance the one-in-three rumour
        // cadence.
        talks++;
        // Cleared first so a caller can tell whether the returned line is a rumour. Only the
        // rumour branch below, or the guest pick, sets it.
        rumour[0] = null;

        // Invité : sa propre banque de répliques.
        if (TownGuestsClient.info(f) != null) {
            // A guest gets up to six attempts at a line not in the recent history. Each attempt
            // overwrites out[0], and rumour[0] too if the guest picker sets it.
            for (int tries = 0; tries < 6; tries++) {
                TownGuestsClient.pick(f, mc.player, out, rumour);
                // An accepted line is also recorded, which pushes one older hash out of the
                // eight-slot window.
                if (remember(out[0])) {
                    return;
                }
            }
            // When all six attempts are rejected, out[0] keeps the sixth line. That line is left
            // unrecorded, since remember only stores accepted lines.
            return; // 6 collisions : on tient cette réplique
        }

        // Toutes les 3 tournées, un ouï-dire du bourg s'il n'a pas été dit récemment.
        if (talks % 3 == 0 && !b.rumors.isEmpty() && mc.player != null) {
            // Any of the town's rumours can be drawn with equal chance on each attempt.
            TownClient.RumorView rv = b.rumors.get(RNG.nextInt(b.rumors.size()));
            String s = rumourText(mc.player, rv);
            if (remember(s)) {
                out[0] = s;
                // Hands the place id back so the caller can link the spoken rumour to that place.
                rumour[0] = rv.placeId;
                return;
            }
        }

        // Pool pondéré : métier ×1, garnison ×3, activité ×2, voisins ×1, météo ×2, heure ×1.
        List<String> pool = new ArrayList<>(48);
        int ownTradeId = TownIds.ownTrade(f.metier);
        // Trade 36 uses the steward bank. Otherwise ownTrade indexes BY_METIER, which has 41 slots
        // (0 to 40) with 36 and 37 left null. Ids 41 and 42 map to the station chief and aviator
        // banks. Any other id falls back to the peasant bank at index 0.
        String[] own = TownIds.metier(f.metier) == 36 ? STEWARD
                : ownTradeId < BY_METIER.length ? BY_METIER[ownTradeId]
                : ownTradeId == 41 ? TownPhrasesGare.CHEF
                : ownTradeId == 42 ? TownPhrasesAero.AVIATEUR
                : BY_METIER[0];
        // The neighbour is drawn once per call, so every neighbour tag in the chosen line names
        // the same trade. When it is -1, lines carrying neighbour tags are filtered out of the own
        // and activity banks.
        int neighbour = neighbour(f);
        add(pool, own, 1, neighbour >= 0);
        garrisonPools(f, pool);
        // Activity lines count only while the figure stands still on a non-negative activity code.
        // Slots never filled by act are null, and the group is then skipped.
        String[] busy = f.walking || f.act < 0 ? null : BY_ACTIVITY[f.act & 0xff];
        if (busy != null) {
            add(pool, busy, 2, neighbour >= 0);
        }
        // Every NEIGHBOUR line contains a neighbour tag, so the bank is added only when a
        // neighbour exists and with filtering disabled.
        if (neighbour >= 0) {
            add(pool, NEIGHBOUR, 1, true);
        }
        Level level = mc.level;
        if (level != null) {
            // The weather is checked one block above the figure's y, so rain is tested at roughly
            // head height rather than at the feet.
            BlockPos at = BlockPos.containing(f.x, f.y + 1.0, f.z);
            if (level.isThundering()) {
                add(pool, STORM, 2, false);
            } else if (level.isRainingAt(at) || level.isRaining()) {
                add(pool, RAIN, 2, false);
            }
            // floorMod brings any day time, including multi-day or negative counts, into 0..23999.
            // For example, 30500 becomes 6500, which selects AFTERNOON.
            long day = Math.floorMod(level.getDayTime(), 24000L);
            add(pool, day < 6000 ? MORNING : day < 12000 ? AFTERNOON
                    : day < 13800 ? EVENING : NIGHT, 1, false);
        }
        String chosen = null;
        // Up to twelve draws, each filled before it is checked. The history therefore compares
        // final text, and the same template in two different towns counts as two lines. For
        // example, with 13 trade lines, 4 activity entries and 3 morning lines, each trade line
        // has a 1-in-20 chance per draw.
        for (int tries = 0; tries < 12 && chosen == null && !pool.isEmpty(); tries++) {
            String s = fill(pool.get(RNG.nextInt(pool.size())), b, f.metier, neighbour);
            if (remember(s)) {
                chosen = s;
            }
        }
        // If all twelve draws were rejected, one line is taken from the figure's own bank. This
        // fallback skips the history check and is not recorded. A tag in it is filled with "le
        // voisin" when no neighbour was found.
        if (chosen == null) {
            chosen = fill(own[RNG.nextInt(own.length)], b, f.metier, neighbour);
        }
        // The result is written only to out[0]. rumour[0] stays null on this path.
        out[0] = chosen;
    }

    /**
     * Each line is copied weight times, so sampling by index is proportional to the weight. A
     * 2-line bank at weight 2 contributes 4 entries, equal to a 4-line bank at weight 1.
     */
    private static void add(List<String> pool, String[] lines, int weight, boolean neighbourOk) {
        for (int w = 0; w < weight; w++) {
            for (String s : lines) {
                // The fragment "oisin}" matches {voisin}, {Voisin}, {au_voisin} and {du_voisin}
                // alike. One substring test therefore drops every neighbour-tagged line when no
                // neighbour is available.
                if (neighbourOk || s.indexOf("oisin}") < 0) {
                    pool.add(s);
                }
            }
        }
    }

    /** Métier d'un voisin tiré au sort (autre que le sien), ou -1. */
    private static int neighbour(TownClient.Fig f) {
        // Trades are compared through TownIds.metier, and the returned value is also a metier id.
        // It is later passed as-is to TownFigure.metierWithArticle.
        int own = TownIds.metier(f.metier);
        int pick = -1;
        int n = 0;
        for (TownClient.Fig o : f.bourg.figs) {
            int m = TownIds.metier(o.metier);
            // Les invités ne comptent pas parmi les voisins.
            if (o != f && m != own && m != 8 && !TownIds.guest(o.id)) {
                // This is reservoir sampling over the eligible figures: the n-th one replaces the
                // pick with probability 1/n. With three eligible figures, the first survives with
                // 1 × 1/2 × 2/3 = 1/3 chance, the same as each of the others.
                if (RNG.nextInt(++n) == 0) {
                    pick = m;
                }
            }
        }
        // The result is -1 when the town has no eligible figure, which disables every neighbour
        // line for this call.
        return pick;
    }

    /** Remplit {bourg} / {fondateur} / {metier} / {voisin} / {Voisin} / {au_voisin} / {du_voisin}. */
    private static String fill(String s, TownClient.Bourg b, int metier, int neighbour) {
        // Missing or empty town and founder names fall back to generic French phrases, so the tags
        // never remain in the output.
        String town = b.name == null || b.name.isEmpty() ? "notre village" : b.name;
        String founder = b.founder == null || b.founder.isEmpty() ? "le fondateur" : b.founder;
        String out = s.replace("{bourg}", town).replace("{fondateur}", founder);
        // Most lines only carry {bourg} or {fondateur}. Returning here skips the metier lookups
        // whenever no brace is left.
        if (out.indexOf('{') < 0) {
            return out; // aucune balise restante
        }
        // {metier} uses the figure's raw metier value, as passed in by the caller.
        out = out.replace("{metier}", TownFigure.metierWithArticle(metier));
        // Without a neighbour, every neighbour tag becomes "le voisin", or its contracted "au
        // voisin" / "du voisin".
        String v = neighbour >= 0 ? TownFigure.metierWithArticle(neighbour) : "le voisin";
        // « le X » devient « au X » / « du X » ; sinon « a » / « de » devant l'article.
        String au;
        String du;
        // French contraction: an article value "le X" yields "au X" and "du X". Any other form,
        // for instance "la X", is prefixed instead, giving "a la X" and "de la X".
        if (v.startsWith("le ")) {
            au = "au " + v.substring("le ".length());
            du = "du " + v.substring("le ".length());
        } else {
            au = "a " + v;
            du = "de " + v;
        }
        // Capitalises only the first character for sentence-initial {Voisin}. The emptiness guard
        // stops charAt(0) from throwing.
        String cap = v.isEmpty() ? v : Character.toUpperCase(v.charAt(0)) + v.substring(1);
        // All four neighbour tags are replaced in one chain. Text with no such tag passes through
        // unchanged.
        return out.replace("{au_voisin}", au)
                .replace("{du_voisin}", du)
                .replace("{Voisin}", cap)
                .replace("{voisin}", v);
    }

    /** Mémorise la réplique et signale si elle n'avait pas été tenue récemment. */
    private static boolean remember(String s) {
        // Lines are compared by hash only. Two different lines with the same hash count as a
        // repeat of each other.
        int h = s.hashCode();
        for (int v : HISTORY) {
            // A hash of 0 is never treated as a match. This keeps the zeroed slots of a fresh or
            // cleared history from blocking anything, and it also means a line hashing to 0 is
            // never blocked.
            if (v == h && h != 0) {
                return false;
            }
        }
        // Only accepted lines are stored. The window covers the last eight accepted lines from
        // every caller and every character together.
        HISTORY[historyPos] = h;
        // Wraps from 7 back to 0, so the ring keeps exactly eight entries.
        historyPos = (historyPos + 1) % HISTORY.length;
        return true;
    }

    /**
     * Ouï-dire d'un lieu : direction cardinale + distance arrondie. Sans nom, le lieu devient
     * « un lieu » ou « un panorama ». Les belvédères parlent de panorama, les autres lieux de
     * curiosité.
     */
    private static String rumourText(Player p, TownClient.RumorView rv) {
        // Adding 0.5 aims at the centre of the place's block column. Only horizontal distance is
        // used; height is ignored.
        double dx = rv.x + 0.5 - p.getX();
        double dz = rv.z + 0.5 - p.getZ();
        // For example, dx = 90 and dz = -110 give about 142.1, which rounds to 142 before blocks()
        // coarsens it.
        int d = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
        String dist = blocks(d);
        String dir = direction(dx, dz);
        // Kind 1 selects the panorama templates. Every other kind uses the generic place
        // templates.
        String[][] set = rv.kind == 1 ? RUMOUR_BELVEDERE : RUMOUR_WARP;
        String[] t = set[RNG.nextInt(set.length)];
        String name = rv.name == null || rv.name.isEmpty() ? (rv.kind == 1 ? "un panorama" : "un lieu") : rv.name;
        // Each template has four fixed parts around name, distance and direction. For example: "Un
        // marchand m'a parle de « Tour », a 150 blocs au nord, parait-il."
        return t[0] + name + t[1] + dist + t[2] + dir + t[3];
    }

    /** Distance arrondie proprement : paliers de 10 / 50 / 100 blocs, séparateur de milliers. */
    static String blocks(int d) {
        // Distances under 100 round to tens with a floor of 10, those under 1000 round to fifties,
        // and larger ones to hundreds. For example, 4 gives 10, 95 gives 100, 137 gives 150 and
        // 1234 gives 1200.
        int r = d < 100 ? Math.max(10, Math.round(d / 10f) * 10)
                : d < 1000 ? Math.round(d / 50f) * 50
                : Math.round(d / 100f) * 100;
        String n = Integer.toString(r);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n.length(); i++) {
            // A space goes before every group of three digits counted from the right. For example,
            // "1200" becomes "1 200" because at i = 1 the remaining length is 3.
            if (i > 0 && (n.length() - i) % 3 == 0) {
                sb.append(' ');
            }
            sb.append(n.charAt(i));
        }
        // The unit is always appended, giving for instance "1 200 blocs".
        return sb.append(" blocs").toString();
    }

    /**
     * Direction cardinale par octant de 45° (nord = -Z).
     */
    static String direction(double dx, double dz) {
        // dz is negated so that a target at negative z, which is north, gets +90°. Positive x is
        // 0° and east. A target at dx = -10, dz = 10 gives -135°, which is south-west.
        double deg = Math.toDegrees(Math.atan2(-dz, dx)); // 0 = est, 90 = nord, ...
        // Dividing by 45 and rounding picks the nearest octant, and floorMod folds negatives into
        // 0..7. For example, -135° gives -3, which becomes 5, south-west. An exact 22.5° rounds up
        // to north-east.
        int sector = (int) Math.floorMod(Math.round(deg / 45.0), 8L);
        return switch (sector) {
            case 0 -> "a l'est";
            case 1 -> "au nord-est";
            case 2 -> "au nord";
            case 3 -> "au nord-ouest";
            case 4 -> "a l'ouest";
            case 5 -> "au sud-ouest";
            case 6 -> "au sud";
            default -> "au sud-est";
        };
    }

    /** Réinitialise l'historique. */
    static void clear() {
        // Zeroed slots never match because remember ignores hash 0, so every line becomes
        // available again.
        Arrays.fill(HISTORY, 0);
        historyPos = 0;
        // Resetting the counter means the next rumour attempt comes on the third pick after this
        // call.
        talks = 0;
    }
}
