package io.dallenia.commit.client

/**
 * Site grouping: the hostnames of one site map to one identity, so `m.reddit.com` and
 * `old.reddit.com` group together.
 *
 * The identity drops subdomains but never crosses a known suffix boundary — `github.io`
 * is itself a suffix, so `a.github.io` and `b.github.io` are different sites. The suffix
 * table is an offline approximation of the public-suffix list.
 */
public object Site {

  /** Group identity for a hostname; null when the host has no registrable identity. */
  public fun of(rawHost: String): String? {
    val host = RuleSet.normalize(rawHost)
    if (host.length > 253 || !hostShape.matches(host)) return null
    val labels = host.split('.')
    if (labels.last() in privateTlds) return null
    val suffixLabels = suffixLength(labels)
    // The host is itself a suffix: no registrable site.
    if (labels.size <= suffixLabels) return null
    return labels.takeLast(suffixLabels + 1).joinToString(".")
  }

  private fun suffixLength(labels: List<String>): Int {
    val last = labels.last()
    val penultimate = labels[labels.size - 2]
    val hosting = "$penultimate.$last"
    if (hosting in hostingSuffixes) return 2
    if (last.length == 2 && penultimate in secondLevel) return 2
    return 1
  }

  private val hostShape =
    Regex("")

  // Private-use TLDs: hosts under them have no registrable identity.
  private val privateTlds =
    setOf("local", "localhost", "arpa", "internal", "", "home", "invalid", "onion", "corp", "intranet", "localdomain")

  private val secondLevel = setOf("", "", "", "", "", "", "", "", "", "", "", "", "")

  private val hostingSuffixes = setOf(
    "github.io", "gitlab.io", "herokuapp.com", "vercel.app", "netlify.app", "pages.dev",
    "web.app", "firebaseapp.com", "blogspot.com", "wordpress.com", "azurewebsites.net",
    "cloudfront.net", "amazonaws.com", "", "onrender.com", "repl.co",
    "glitch.me", "webflow.io", "wixsite.com", "squarespace.com", "myshopify.com",
    "carrd.co",
  )
}
