/*
 * Describes a client version identity as an immutable record and supplies a fixed, ordered
 * catalogue of known version, platform and signature combinations grouped by platform. Every
 * preset's platform is one of the names in PLATFORMS, and DEFAULT is simply the first preset, a
 * Windows entry. match() maps a stored version, platform and signature triple back to the preset
 * it came from; the label takes no part in matching. The signature strings are kept exactly as
 * given and are only ever compared as text.
 */
package com.talravik.config;

import java.util.List;

/**
 * A TeamSpeak 3 client version identity: the version string reported to the server, the platform the
 * client claims to be, and the release signature belonging to that version + platform.
 */
public record ClientVersion(String label, String version, String platform, String sign) {

    /** Platforms a client version can report. */
    public static final List<String> PLATFORMS = List.of("Windows", "Linux", "OS X", "Android", "iOS");

    /** Known version presets. */
    public static final List<ClientVersion> PRESETS = List.of(
            new ClientVersion("3.?.? on Windows", "3.?.? [Build: 5680278000]", "Windows",
                    "DX5NIYLvfJEUjuIbCidnoeozxIDRRkpq3I9vVMBmE9L2qnekOoBzSenkzsg2lC9CMv8K5hkEzhr2TYUYSwUXCg=="),
            new ClientVersion("3.6.3 on Windows", "3.6.3 [Build: 1701166057]", "Windows",
                    "ML3yE6pV0QGyhc8o7k1bgqDSj+5gZIQFMjBNhWJ6L0FtJwniBq8l1wivx3DzgVVCvyRbzfg8MsdV/rjl5sHNCw=="),
            new ClientVersion("3.6.2 on Windows", "3.6.2 [Build: 1695203293]", "Windows",
                    "4BdaZpdgUSMCuIs8qcloJPNxNlJ4o7QKnxMCRO60mSOTtJZyKjOrGLAmeAEtLIJjcjmdSpycMbQOIV92K2vXAw=="),
            new ClientVersion("3.6.1 on Windows", "3.6.1 [Build: 1690872913]", "Windows",
                    "+YmPaYUBL4F9+TgxyFhlT8qIi1Ym+So4NNMcuohla/u4kfJCGabZ1vDF4cIOAghIqWfO+bQ0OkORZrCBdpi2Cw=="),
            new ClientVersion("3.6.0 on Windows", "3.6.0 [Build: 1686749764]", "Windows",
                    "gfzG6CfwNYeqrjT68s7ahPd24A/XS0P8LLAB7hrE54MnrlO12RiflD2w69VZ7EYlqnd9GAiVzdGJHCmCFWtlAQ=="),
            new ClientVersion("3.?.? on Linux", "3.?.? [Build: 5680278000]", "Linux",
                    "Hjd+N58Gv3ENhoKmGYy2bNRBsNNgm5kpiaQWxOj5HN2DXttG6REjymSwJtpJ8muC2gSwRuZi0R+8Laan5ts5CQ=="),
            new ClientVersion("3.6.2 on Linux", "3.6.2 [Build: 1695203293]", "Linux",
                    "p4iF1jZ3ZOz9MEkKSZ2bvnFtm9WmUcQy9mAP//erFE4PF1sB6K1CSANrr+3X4B0aZR0u+K2pjnv8kiKsWKQCBQ=="),
            new ClientVersion("3.6.1 on Linux", "3.6.1 [Build: 1690193193]", "Linux",
                    "UAcE5h5FgPcdChWTtiO816HX8f2qdoDcDEw6crbJ96Yo7rp1Bt+qx/rkKK9bzlVWMhOd4fI7pr++1XaPkEBnAQ=="),
            new ClientVersion("3.6.0 on Linux", "3.6.0 [Build: 1686749764]", "Linux",
                    "TccRBHwn5LSA0lfpa2B42QmfCOiG+MqqyhlOqy5RcuRQNUGPD0e47lUz+Z/8+Gsdc1TPG4+vYlRl8+v2v+26Aw=="),
            new ClientVersion("3.5.8 on Linux", "3.5.8 [Build: 1644595825]", "Linux",
                    "CK+cWJQESZgUdw1AFHINMbwiLjFGSiupour0Dfj/j1/xwx4L3nW3G+alYtiQw/wQwlWm873HS6PvXUBarz/tCw=="),
            new ClientVersion("3.?.? on OS X", "3.?.? [Build: 5680278000]", "OS X",
                    "SttEnjoWE8jqIM6BOHSfiZP9DGjW0EP/ajU4bdKqgGMV4aYq/kzwVA9gxbmdIzV4lbaokvXBqrRjfBHrTVh8Cg=="),
            new ClientVersion("3.6.2 on OS X", "3.6.2 [Build: 1695203293]", "OS X",
                    "SOCkLcsxINIGVc+3OQ5Vrmv2BVNNFA9LX5Jj9tqbIiYv2HU6Z5E8AL5+v5G2LDN0F+U55+uW43ezUoYAr1WuBA=="),
            new ClientVersion("3.6.1 on OS X", "3.6.1 [Build: 1690193193]", "OS X",
                    "P+KOw42V8K0nN5FbGItCaJzrDuWcRgfE3MRzrtbYAhRMTXHzRxvwLkoLM7+vKTW135NtWZlKbZuDAvxgwhSLBg=="),
            new ClientVersion("3.6.0 on OS X", "3.6.0 [Build: 1686749764]", "OS X",
                    "g8H7Op8eCrn0wHutuD/SlmUcZPmkSlFUBhvZpSgm9kuQl4dapzKJq2anI5jDwRs/ooBm/wrIlSiWI6HXuOPZDA=="),
            new ClientVersion("3.?.? on Android", "3.?.? [Build: 5680278000]", "Android",
                    "AWb948BY32Z7bpIyoAlQguSmxOGcmjESPceQe1DpW5IZ4+AW1KfTk2VUIYNfUPsxReDJMCtlhVKslzhR2lf0AA=="),
            new ClientVersion("3.8.7 on Android", "3.8.7 [Build: 1785186501]", "Android",
                    "mbt0WPhXJ+YKJUix5b6t+ZOHTCfvRqhhhrpcS5koM9CUL0BAFQZRG5Di5rJrqipZdk+gEUtpAX9I5nkuL7V9Dw=="),
            new ClientVersion("3.8.6 on Android", "3.8.6 [Build: 1774892004]", "Android",
                    "Hh0oEZupsq8f0BuUHhMKdkXsMmgZZ03dJL8qAwnlH2JAHuefaAZFS/buiH2MLwgdRkZ81ffYk5YOTfc/bJczDw=="),
            new ClientVersion("3.?.? on iOS", "3.?.? [Build: 5680278000]", "iOS",
                    "XrAf+Buq6Eb0ehEW/niFp06YX+nGGOS0Ke4MoUBzn+cX9q6G5C0A/d5XtgcNMe8r9jJgV/adIYVpsGS3pVlSAA=="),
            new ClientVersion("3.8.2 on iOS", "3.8.2 [Build: 1764028963]", "iOS",
                    "Bc57xjumaioWkouTRqoS6XbSIXysrPH+gxynXgL4/nYr38l4OocUTpQaMMHevmgk/FZxJWFNEhU3Hpg5+M+MAA=="),
            new ClientVersion("3.8.1 on iOS", "3.8.1 [Build: 1763403218]", "iOS",
                    "GM/7isPK6LDKTN3Hdelenbr99dnPyWTccLCOCFKK41321XMsdG02putu+NskCLddlDPu2CPYJ4YABRS2pJ88Ag=="));

    /** Default preset: the first entry of {@link #PRESETS}. */
    public static final ClientVersion DEFAULT = PRESETS.get(0);

    /**
     * The preset matching this exact version/platform/signature triple.
     * Returns {@code null} when no preset matches.
     */
    public static ClientVersion match(String version, String platform, String sign) {
        // A preset matches only when version, platform and sign are all equal, compared exactly
        // and case-sensitively, with the label ignored. Because equals is called on the preset's
        // own fields, null arguments simply fail to match, and the result is null rather than an
        // exception. For example, match("3.6.3 [Build: 1701166057]", "Windows", that preset's
        // sign) returns the 3.6.3 on Windows entry, while the same call with "Linux" returns null
        // because no Linux preset carries that version. If two presets held the same triple, the
        // earlier one in the list would win.
        return PRESETS.stream()
                .filter(v -> v.version.equals(version) && v.platform.equals(platform) && v.sign.equals(sign))
                .findFirst().orElse(null);
    }
}
