/*
 * Holds the fixed dialogue lines for railway-station characters as three package-private static
 * String arrays, with no logic of its own. The station master's array has fourteen entries, and
 * the platform signaller's and the watch's have three each. Entries containing {bourg} or
 * {fondateur} keep those brace tokens as literal text, since this class does not replace them.
 */
package com.solvinix.client.town;

/**
 * Repliques des habitants de la gare.
 */
final class TownPhrasesGare {

  /**
   * Private and empty, so no instance is ever created. Callers in the package read the arrays
   * statically.
   */
  private TownPhrasesGare() {
  }

  // Chef de gare
  static final String[] CHEF = {
      "Le train de midi ? Il passe quand il veut. Moi, je suis a l'heure.",
      "Une gare sans chef, c'est une charrette sans cheval.",
      "Attention a la bordure du quai, voyageur !",
      "Mon sifflet a plus d'autorite que le maire.",
      "La gare de {bourg}, c'est la porte du pays.",
      "J'ai vu passer des trains de tous les coins. Jamais un en avance.",
      "{fondateur} voulait une gare. Maintenant, on attend les trains ensemble.",
      "Un drapeau rouge, on s'arrete. Un drapeau vert, on repart. C'est simple, non ?",
      "Les voyageurs posent leurs malles sur mes bancs. Je fais semblant de ne pas voir.",
      "La lanterne du quai, c'est moi qui l'allume. Tous les soirs.",
      "Les rails chantent avant que le train arrive. Il faut savoir ecouter.",
      "Ma montre ne retarde jamais. Le train, si.",
      "On m'a dit qu'il existe des trains qui volent. Pas sur mon quai !",
      "Billets, s'il vous plait ! Ah, on n'a pas de billets ici. Dommage.",
  };

  // Signaleur du quai
  static final String[] SIGNAL = {
      "Reculez, le train approche !",
      "Pas plus pres de la voie, s'il vous plait !",
      "En voiture ! Enfin, en wagon.",
  };

  // Montre du chef de gare
  static final String[] WATCH = {
      "Encore trois minutes. Ou trente.",
      "Ma montre dit l'heure, le train dit ce qu'il veut.",
      "Il est en retard. Comme hier. Comme demain.",
  };
}
