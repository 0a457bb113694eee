/*
 * Sorts free-text titles, category names and ratings into adult, "hot", anime and kids audiences
 * using fixed keyword lists, phrase lists and anchored regexes. Each public entry point normalizes
 * its raw input once, then hands it to a private helper that expects normalized text. The lists
 * are written lowercase and unaccented so they line up with that normalized form. isKidsContent
 * applies its block rules first and its allow rules afterward, and the first rule that matches
 * decides the result. The object holds no mutable state; every list is built once when the object
 * initializes.
 */
package com.garbevan.ultimate

import java.text.Normalizer
import java.util.Locale

object ContentAudienceFilter {
    /**
     * These three patterns are only applied through replaceIfSet, so an empty pattern leaves the
     * text unchanged.
     */
    private val DIACRITICS_REGEX = "".toRegex()
    private val NON_TOKEN_REGEX = "".toRegex()
    private val WHITESPACE_REGEX = "".toRegex()

    /**
     * Matched by exact equality against each token, not by substring, so a word that merely
     * contains one of these entries does not match.
     */
    private val ADULT_TOKENS = setOf(
        "adult",
        "adults",
        "adulto",
        "adultos",
        "adulta",
        "adultas",
        "xxx",
        "onlyfans",
        "privacy",
        "trans",
        "travesti",
        "travestis",
        "hetero",
        "heteros",
        "straight",
        "",
        "gays",
        "",
        "sexo",
        "",
        "porno",
        "porn",
        "hentai",
        "ecchi",
        "nude",
        "nudes",
        "pelado",
        "pelada",
        "sensual",
        "fetiche",
        "fetish",
        "explicito",
        "playboy",
        "redtube",
        "brazzers",
        "brasileirinhas",
        "onlifans",
        "xvideos",
        "",
        "sexpriv",
        "sexyhot",
        "bangbros",
        "",
        "doujin",
        "doujinshi",
        "rule34",
        "uncensored",
        "milf",
        "blacked",
        "tushy",
        "vixen",
        "mofos",
        "nubiles",
        "teamskeet",
        "penthouse",
        "bangbus"
    )

    /**
     * Matched as substrings of normalized text, so spaced forms like "only fans" are caught. Empty
     * entries are filtered out because contains("") is true for every string and would flag all
     * input.
     */
    private val ADULT_PHRASES = listOf(
        "only fans",
        "fake taxi",
        "naughty america",
        "digital playground",
        "reality kings",
        "evil angel",
        "private media",
        "bang bros",
        "rule 34",
        "maiores de 18",
        "conteudo adulto",
        "conteudo explicito",
        "hot adulto",
        ""
    ).filter { it.isNotEmpty() }

    /**
     * The (^| ) and ($| ) anchors require a standalone match: "18 anos" matches, but "118 anos"
     * does not. Empty patterns are filtered out for the same reason as the phrases.
     */
    private val ADULT_AGE_PATTERNS = listOf(
        "".toRegex(),
        "".toRegex(),
        "(^| )18 anos($| )".toRegex(),
        "(^| )classificacao 18($| )".toRegex()
    ).filter { it.pattern.isNotEmpty() }

    /**
     * Leaves out "maiores de 18", so the hot-content path cannot be triggered by that phrase,
     * while isExplicitAdult still matches it.
     */
    private val HOT_EXPLICIT_PHRASES = ADULT_PHRASES.filterNot { it == "maiores de 18" }

    /**
     * Substring matches. In isKidsContent an anime hit returns true on its own, but only after
     * every block rule has passed.
     */
    private val ANIME_IDENTIFIERS = listOf(
        "anime",
        "animes",
        "naruto",
        "dragon ball",
        "dragonball",
        "pokemon",
        "digimon",
        "one piece",
        "boruto",
        "",
        "",
        "cavaleiros do zodiaco",
        "super onze",
        "beyblade",
        "bakugan",
        "inazuma eleven",
        "sailor moon",
        "hunter x hunter",
        "my hero academia",
        "boku no hero",
        "demon slayer",
        "",
        "jujutsu kaisen"
    ).filter { it.isNotEmpty() }

    /**
     * Matched as substrings of the combined title, category and rating, so "baby" also matches
     * inside longer words.
     */
    private val KIDS_DIRECT_IDENTIFIERS = listOf(
        "kids",
        "infantil",
        "infantis",
        "crianca",
        "criancas",
        "desenho",
        "desenhos",
        "cartoon",
        "baby",
        "junior",
        "para criancas",
        "conteudo infantil"
    )

    /**
     * isKidsContent counts these only when allowChannelBrands is true. looksLikeKids counts them
     * every time.
     */
    private val KIDS_PROVIDER_ONLY_IDENTIFIERS = setOf(
        "disney",
        "disney+",
        "disney plus",
        "pixar",
        "dreamworks",
        "cartoon network",
        "cartoonito",
        "boomerang",
        "nick",
        "nickelodeon",
        "nick jr",
        "nick junior",
        "discovery kids"
    )

    /**
     * isKidsContent checks these against the title only; looksLikeKids checks the whole text it is
     * given.
     */
    private val KIDS_KNOWN_TITLE_IDENTIFIERS = listOf(
        "",
        "mickey",
        "minnie",
        "peppa",
        "patrulha",
        "bob esponja",
        "galinha pintadinha",
        "looney",
        "",
        "homem aranha",
        "pocoyo",
        "bluey",
        "dora",
        "backyardigans",
        "mundo bita",
        "baby shark",
        "",
        "minions",
        "barbie",
        "lego",
        "turma da monica",
        "mauricio de sousa",
        "paw patrol",
        "patrulha canina",
        "masha e o urso",
        "masha",
        "moana",
        "frozen",
        "toy story",
        "carros",
        "encanto",
        "lilo",
        "stitch",
        "shrek",
        "kung fu panda",
        "madagascar",
        "meu malvado favorito",
        "scooby doo",
        "super mario",
        "tartarugas ninja",
        "miraculous",
        "ladybug",
        "moranguinho",
        "hello kitty",
        "ursinhos carinhosos",
        "my little pony",
        "monster high"
    ).filter { it.isNotEmpty() }

    /**
     * Soft genre blocks matched by exact token. They run after the hard blocks and the over-eight
     * ratings, so any of them still turns a result false.
     */
    private val KIDS_BLOCKED_TOKENS = setOf(
        "acao",
        "action",
        "terror",
        "horror",
        "suspense",
        "thriller",
        "crime",
        "policial",
        "guerra",
        "",
        "faroeste",
        "western",
        "drama",
        "romance",
        "comedia",
        "comedy",
        "luta",
        "fight",
        "",
        "",
        "violencia",
        "violent",
        "vinganca",
        "revenge",
        "morte",
        "murder",
        "assassin",
        "",
        "zombie",
        "demonio",
        "demon",
        "vampiro",
        "vampire",
        "dorama",
        "doramas",
        "novela",
        "novelas"
    )

    private val KIDS_BLOCKED_PHRASES = listOf(
        "stand up",
        "conteudo adulto",
        "para adultos"
    )

    /**
     * "novela" and "dorama" appear here and in the soft set. Since this set is checked first, it
     * is the one that decides.
     */
    private val KIDS_HARD_BLOCKED_TOKENS = setOf(
        "futebol",
        "football",
        "soccer",
        "esporte",
        "esportes",
        "sport",
        "sports",
        "",
        "",
        "boxe",
        "news",
        "noticia",
        "noticias",
        "jornal",
        "jornalismo",
        "politica",
        "economia",
        "religiao",
        "religioso",
        "reality",
        "bbb",
        "fazenda",
        "novela",
        "novelas",
        "dorama",
        "doramas",
        "aposta",
        "apostas",
        "casino"
    )

    private val KIDS_HARD_BLOCKED_PHRASES = listOf(
        "copa do mundo",
        "campeonato brasileiro",
        "champions league",
        "liga dos campeoes",
        "formula 1",
        "formula um",
        "jogos ao vivo",
        "plantao de noticias",
        "breaking news"
    )

    /**
     * Ratings of 10 and above, e.g. "classificacao 12" or "14 anos", rule out the kids audience.
     */
    private val KIDS_OVER_EIGHT_PATTERNS = listOf(
        "(^| )(10|12|14|16|18) anos($| )".toRegex(),
        "".toRegex(),
        "".toRegex(),
        "(^| )classificacao (10|12|14|16|18)($| )".toRegex(),
        "(^| )indicacao (10|12|14|16|18)($| )".toRegex()
    ).filter { it.pattern.isNotEmpty() }

    /**
     * Matches "livre" or 6/8 ratings. Because it runs after the blocks, "livre" combined with
     * "terror" still yields false.
     */
    private val KIDS_ALLOWED_RATING_PATTERNS = listOf(
        "(^| )livre($| )".toRegex(),
        "(^| )classificacao l($| )".toRegex(),
        "(^| )(6|8) anos($| )".toRegex(),
        "".toRegex(),
        "".toRegex(),
        "(^| )classificacao (6|8)($| )".toRegex(),
        "(^| )indicacao (6|8)($| )".toRegex()
    ).filter { it.pattern.isNotEmpty() }

    fun isExplicitAdult(text: String): Boolean = isExplicitAdultNormalized(normalize(text))

    /**
     * Broader than isExplicitAdult: it also accepts a "hot" token and the age patterns, but not
     * "maiores de 18" as a phrase.
     */
    fun isPotentialAdultCategory(text: String): Boolean = hasAdultAreaSignal(normalize(text))

    /**
     * The category signal wins first. For example, category "Filmes Hot" with title "Frozen" gives
     * true. Category "Filmes" with title "Frozen" gives false, because the title looks like kids
     * content and has no adult signal.
     */
    fun isHotContent(title: String, categoryName: String): Boolean {
        val normalizedTitle = normalize(title)
        val normalizedCategory = normalize(categoryName)
        val titleHasAdultSignal = hasAdultAreaSignal(normalizedTitle)
        if (hasAdultAreaSignal(normalizedCategory)) return true
        if (looksLikeKidsNormalized(normalizedTitle) && !titleHasAdultSignal) return false

        return titleHasAdultSignal
    }

    /**
     * Returns true only when no block rule matches and at least one allow rule does. Example:
     * title "Peppa", category "Infantil" passes every block and returns true at the direct
     * identifiers. Category "Copa do Mundo" returns false at the hard phrases.
     */
    fun isKidsContent(
        title: String,
        categoryName: String,
        rating: String? = null,
        includeTerms: Collection<String> = emptyList(),
        excludeTerms: Collection<String> = emptyList(),
        allowChannelBrands: Boolean = false
    ): Boolean {
        val normalizedTitle = normalize(title)
        val normalizedCategory = normalize(categoryName)
        // Joining the fields lets a pattern span them, e.g. a title ending in "classificacao" plus
        // rating "12" forms "classificacao 12". A null rating adds only a trailing space, which
        // normalize trims.
        val normalizedContext = normalize(listOf(title, categoryName, rating.orEmpty()).joinToString(" "))

        // Blocking rules are checked first; any match rules the item out regardless of kids signals.
        if (isExplicitAdultNormalized(normalizedContext)) return false
        // Exclude terms are normalized the same way and matched as substrings. Blank terms are
        // skipped so that contains("") cannot exclude everything.
        if (excludeTerms.any { normalize(it).takeIf(String::isNotBlank)?.let(normalizedContext::contains) == true }) return false
        if (KIDS_HARD_BLOCKED_PHRASES.any(normalizedContext::contains)) return false

        val tokens = normalizedContext.split(*charArrayOf()).filter { it.isNotBlank() }
        if (tokens.any(KIDS_HARD_BLOCKED_TOKENS::contains)) return false
        if (KIDS_OVER_EIGHT_PATTERNS.any { it.containsMatchIn(normalizedContext) }) return false
        if (KIDS_BLOCKED_PHRASES.any { normalizedContext.contains(it) }) return false
        if (tokens.any(KIDS_BLOCKED_TOKENS::contains)) return false

        // Anime is accepted even without a kids word, because by this point every block has
        // already been checked.
        if (isAnimeNormalized(normalizedContext)) return true
        if (KIDS_ALLOWED_RATING_PATTERNS.any { it.containsMatchIn(normalizedContext) }) return true

        // Provider brands only count as include terms when channel brands are allowed.
        if (includeTerms.any { term ->
                val normalizedTerm = normalize(term)
                // A term must be non-blank and present in the context. A term that is exactly a
                // provider brand, such as "disney", counts only with allowChannelBrands, while
                // "disney filmes" is not in the brand set and counts regardless.
                normalizedTerm.isNotBlank() &&
                    normalizedContext.contains(normalizedTerm) &&
                    (allowChannelBrands || normalizedTerm !in KIDS_PROVIDER_ONLY_IDENTIFIERS)
            }) return true

        if (KIDS_DIRECT_IDENTIFIERS.any(normalizedContext::contains)) return true
        // Checked against the title alone, so a category named "Frozen" does not qualify an item.
        if (KIDS_KNOWN_TITLE_IDENTIFIERS.any(normalizedTitle::contains)) return true
        // Brands are looked for in the title and category but not in the rating.
        if (allowChannelBrands && KIDS_PROVIDER_ONLY_IDENTIFIERS.any { brand ->
                normalizedTitle.contains(brand) || normalizedCategory.contains(brand)
            }) return true

        return false
    }

    fun isAnime(text: String): Boolean = isAnimeNormalized(normalize(text))

    fun looksLikeKids(text: String): Boolean = looksLikeKidsNormalized(normalize(text))

    /**
     * Combines the adult phrases, exact adult tokens, the "pornograf" and "erotic" prefixes (so
     * "pornografia" and "erotico" match) and the age patterns.
     */
    private fun isExplicitAdultNormalized(normalized: String): Boolean {
        if (normalized.isBlank()) return false
        if (ADULT_PHRASES.any { normalized.contains(it) }) return true

        val tokens = normalized.split(*charArrayOf()).filter { it.isNotBlank() }
        if (tokens.any { it in ADULT_TOKENS || it.startsWith("pornograf") || it.startsWith("erotic") }) return true
        if (ADULT_AGE_PATTERNS.any { it.containsMatchIn(normalized) }) return true

        return false
    }

    private fun isAnimeNormalized(normalized: String): Boolean =
        ANIME_IDENTIFIERS.any(normalized::contains)

    /**
     * Same token test as isExplicitAdultNormalized, but uses the hot phrase list and leaves out
     * the age patterns.
     */
    private fun hasExplicitAdultSignal(normalized: String): Boolean {
        if (normalized.isBlank()) return false
        if (HOT_EXPLICIT_PHRASES.any { normalized.contains(it) }) return true

        val tokens = normalized.split(*charArrayOf()).filter { it.isNotBlank() }
        return tokens.any { it in ADULT_TOKENS || it.startsWith("pornograf") || it.startsWith("erotic") }
    }

    /**
     * Adds the age patterns and a bare "hot" token on top of the explicit signal, which is why a
     * "Hot" category counts as an adult area.
     */
    private fun hasAdultAreaSignal(normalized: String): Boolean {
        if (normalized.isBlank()) return false
        if (hasExplicitAdultSignal(normalized)) return true
        if (ADULT_AGE_PATTERNS.any { it.containsMatchIn(normalized) }) return true

        return normalized.split(*charArrayOf()).any { it == "hot" }
    }

    /**
     * Ignores every block list, so "acao" together with "pokemon" still looks like kids content.
     * isHotContent relies on this only to spare titles that have no adult signal.
     */
    private fun looksLikeKidsNormalized(normalized: String): Boolean {
        return isAnimeNormalized(normalized) ||
            KIDS_DIRECT_IDENTIFIERS.any(normalized::contains) ||
            KIDS_KNOWN_TITLE_IDENTIFIERS.any(normalized::contains) ||
            KIDS_PROVIDER_ONLY_IDENTIFIERS.any(normalized::contains)
    }

    // Lowercases, rewrites separators, strips diacritics and collapses the result into space-separated tokens.
    fun normalize(text: String): String {
        // Locale.ROOT keeps lowercasing independent of the device language. NFD splits accented
        // letters into a base letter plus combining marks, which the diacritics step can then
        // remove.
        return text.lowercase(Locale.ROOT)
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replaceIfSet(DIACRITICS_REGEX, "")
            .replaceIfSet(NON_TOKEN_REGEX, " ")
            .trim()
            .replaceIfSet(WHITESPACE_REGEX, " ")
    }

    // An emptied pattern counts as absent: it changes nothing.
    private fun String.replaceIfSet(regex: Regex, replacement: String): String =
        if (regex.pattern.isEmpty()) this else replace(regex, replacement)
}
