/*
 * Lists the games with the Portuguese title, subtitle and how-to-play text shown for each, and
 * maps a passed or stored name back to an entry.
 */
package com.garbevan.ultimate.games

enum class KidsGameType(val title: String, val subtitle: String, val instruction: String) {
    MEMORY("Jogo da Memória", "Animais, frutas e brinquedos", "Encontre todos os pares. Use as setas para navegar e OK para virar cada carta."),
    PUZZLE("Ligue os Desenhos", "Encontre os pares", "Escolha um desenho na parte de cima e pressione OK. Depois encontre o desenho igual embaixo e pressione OK para ligar."),
    COLOR("Acerte a Cor", "Observe e escolha", "Observe a cor e selecione o círculo correto usando as setas e o botão OK."),
    COUNTING("Contagem Divertida", "Conte e acerte", "Conte os objetos mostrados e selecione a resposta correta."),
    ODD_ONE("Encontre o Diferente", "Olhe com atenção", "Encontre o item diferente entre os iguais e pressione OK."),
    MATH("Desafio Matemático", "Calcule e escolha", "Resolva a conta e selecione a resposta correta usando as setas e o botão OK."),
    SNAKE("Snake", "Cresça sem bater", "Use as setas ou deslize para mover. Pressione OK ou toque para pausar."),
    TIC_TAC_TOE("Jogo da Velha", "Você contra a CPU", "Use as setas e OK ou toque diretamente na casa para jogar."),
    MAZE("Labirinto", "Encontre a saída", "Use as setas ou deslize para chegar até a estrela. OK ou toque pausa.");

    companion object {
        /**
         * Matches the exact, case-sensitive entry name, so "MAZE" yields MAZE but "maze" does not.
         * Null or any unknown string falls back to MEMORY instead of failing.
         */
        fun from(raw: String?) = entries.firstOrNull { it.name == raw } ?: MEMORY
    }
}
