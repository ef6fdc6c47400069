/*
 * Holds the fixed dialogue lines for aerodrome characters as five package-private static String
 * arrays, one per speaker or prop, with no logic of its own. The aviator's array has twelve
 * entries, and each of the other four has three. Some entries carry brace tokens such as {bourg}
 * and {fondateur}. Those tokens stay as literal text here, because nothing in this class fills
 * them in.
 */
package com.solvinix.client.town;

/**
 * Repliques des habitants de l'aerodrome.
 */
final class TownPhrasesAero {

  /**
   * The private, empty constructor means the class is never instantiated. Its arrays are reached
   * only through the class name. Because they are package-private, only code in the same package
   * can read them.
   */
  private TownPhrasesAero() {
  }

  // L'Aviateur
  static final String[] AVIATEUR = {
      "Le ciel de {bourg}, je le connais mieux que ma poche.",
      "Un village avec un aerodrome, c'est un village qui regarde loin.",
      "La manche a air ne ment jamais. Les nuages, si.",
      "Attention a l'helice, voyageur ! Elle ne previent pas.",
      "{fondateur} voulait voir le pays d'en haut. Maintenant, il vient d'en haut a nous.",
      "Un bon pilote, c'est celui qui se pose. Le reste, c'est de la chance.",
      "Le chef de gare a ses rails. Moi, j'ai tout le ciel.",
      "Mes lunettes ont vu plus de nuages que toi de moutons.",
      "Une piste bien plate, un hangar bien sec, et que le vent soit avec nous.",
      "Les ballons, les helices, les bruleurs... je les entends avant de les voir.",
      "On m'a dit qu'il existe des trains qui roulent par terre. Quelle drole d'idee.",
      "Quand le vent tourne, je le sens dans mon echarpe.",
  };

  // Manche a air
  static final String[] WINDSOCK = {
      "Vent d'ouest, bien etabli. Bon pour se poser.",
      "La manche est gonflee : ca souffle la-haut.",
      "Plus un souffle... Les vaisseaux vont flotter comme des bouchons.",
  };

  // Observateur du ciel
  static final String[] SKY = {
      "Rien a l'horizon. Pas encore.",
      "Tu vois ce point, la-bas ? Non ? Moi non plus.",
      "Le ciel est degage. Un beau jour pour voler.",
  };

  // Signaleur de piste
  static final String[] MARSHAL = {
      "Par ici ! Doucement... doucement !",
      "Degagez la piste, un vaisseau se pose !",
      "Encore un peu a gauche... voila, parfait !",
  };

  // Lunettes de pilote
  static final String[] GOGGLES = {
      "Un pilote qui ne voit rien, c'est un pilote perdu.",
      "Toujours cette poussiere sur les verres.",
      "Des lunettes propres, un ciel clair.",
  };
}
