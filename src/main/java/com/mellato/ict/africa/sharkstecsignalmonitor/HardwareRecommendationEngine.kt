/*
 * Picks cellular signal booster hardware and accessories from a built-in catalog, using measured
 * cell metrics and a description of the building. getRecommendation loads regulatory profiles
 * through the DAO once and caches them. It reduces the metrics to a worst-case RSRP and SINR plus
 * a band list, and ranks boosters with selectBoosters. It then sizes indoor antennas with
 * calculateAntennaCount and splitters with calculateSplitterConfiguration, and picks donor and
 * server antennas for each chosen booster. The catalog is fixed, while cachedProfiles is shared
 * state that is written once and then only read.
 */
package com.mellato.ict.africa.sharkstecsignalmonitor

import kotlin.math.ceil

object HardwareRecommendationEngine {
    /**
     * Antenna selection matches entries by substrings of modelName, dimensions and connectorType
     * and by exact conditionType, so renaming or reordering entries changes which item is chosen.
     * The selectors use find, which returns the first match in list order.
     */
    private val FULL_OFFLINE_CATALOG = listOf(
        // --- BOOSTERS ---
        HardwareCatalogItem("The Commuter Vehicle Booster", HardwareCategory.BOOSTER, listOf(1, 3, 7, 8), "880-960 / 1710-1880 / 1920-2170 / 2500-2690 MHz", 50f, 23f, "SMA Female", dimensions = "Vehicle Mount", conditionType = "MOBILE", priority = 80),
        HardwareCatalogItem("The Essential Single-Band", HardwareCategory.BOOSTER, listOf(8), "880-960 MHz", 70f, 20f, "N-Female", conditionType = "LOW_SIGNAL", priority = 60),
        HardwareCatalogItem("The Standard Multi-Band", HardwareCategory.BOOSTER, listOf(1, 3, 8), "900/1800/2100 MHz", 70f, 20f, "N-Female", conditionType = "MULTI_BAND", priority = 70),
        HardwareCatalogItem("The Multi-Network Home", HardwareCategory.BOOSTER, listOf(1, 3, 8), "900/1800/2100 MHz", 75f, 23f, "N-Female", conditionType = "MULTI_BAND", priority = 85),
        HardwareCatalogItem("The Voice & Text Home Unit", HardwareCategory.BOOSTER, listOf(8), "880-960 MHz", 75f, 23f, "N-Female", conditionType = "LOW_SIGNAL", priority = 75),
        HardwareCatalogItem("The Homestead Booster", HardwareCategory.BOOSTER, listOf(8), "880-960 MHz", 75f, 27f, "N-Female", conditionType = "LOW_SIGNAL", priority = 95),
        HardwareCatalogItem("The Dual-Band Estate", HardwareCategory.BOOSTER, listOf(1, 3, 8), "900/1800 or 900/2100 MHz", 80f, 27f, "N-Female / 4.3-10", conditionType = "LOW_SIGNAL", priority = 90),
        HardwareCatalogItem("TriBand Max Pro all networks Voice and Data Connect", HardwareCategory.BOOSTER, listOf(1, 3, 7, 8, 20), "800/900/1800/2100/2600 MHz", 75f, 23f, "N-Female", conditionType = "DEFAULT", priority = 100),
        HardwareCatalogItem("The ConnectMobile Universal", HardwareCategory.BOOSTER, listOf(1, 3, 8), "900/1800/2100 MHz", 70f, 20f, "SMA Female", conditionType = "DEFAULT", priority = 65),

        // --- DONOR ANTENNAS ---
        HardwareCatalogItem("LPDA-GRID-698-6000-25dBi", HardwareCategory.DONOR_ANTENNA, emptyList(), "698-6000 MHz", 25f, connectorType = "N-Female", dimensions = "600x990mm", conditionType = "LOW_SIGNAL"),
        HardwareCatalogItem("LPDA-698-4000-14-D", HardwareCategory.DONOR_ANTENNA, emptyList(), "617-4000 MHz", 14f, connectorType = "N-Female", dimensions = "Directional", conditionType = "DEFAULT"),
        HardwareCatalogItem("LPDA-8028-1265 Low PIM", HardwareCategory.DONOR_ANTENNA, emptyList(), "698-2700 MHz", 11f, connectorType = "N-Female / 4.3-10", dimensions = "Low PIM", conditionType = "DEFAULT"),
        HardwareCatalogItem("OO8025-05360 LTE Omni", HardwareCategory.DONOR_ANTENNA, emptyList(), "806-2500 MHz", 4.5f, connectorType = "N-Female", dimensions = "Outdoor Omni", conditionType = "URBAN"),
        HardwareCatalogItem("OP7027-0965LTE Panel", HardwareCategory.DONOR_ANTENNA, emptyList(), "698-2700 MHz", 9f, connectorType = "N-Female", dimensions = "Wall Mount Panel", conditionType = "URBAN"),

        // --- SERVER ANTENNAS (N-Type / 4.3-10) ---
        HardwareCatalogItem("IO380-6000-3ALP Omni", HardwareCategory.SERVER_ANTENNA, emptyList(), "380-6000 MHz", 5f, connectorType = "N-Female", dimensions = "5G Ready Ceiling", conditionType = "DEFAULT"),
        HardwareCatalogItem("IO698-2700-3ALP Omni", HardwareCategory.SERVER_ANTENNA, emptyList(), "698-2700 MHz", 5f, connectorType = "N-Female", dimensions = "Ceiling Mount", conditionType = "DEFAULT"),
        HardwareCatalogItem("IO6927-4A36LP Slim", HardwareCategory.SERVER_ANTENNA, emptyList(), "380-2700 MHz", 4f, connectorType = "N-Female / 4.3-10", dimensions = "Rectangular Slim", conditionType = "AESTHETIC"),
        HardwareCatalogItem("IO6927-4-LP Round Slim", HardwareCategory.SERVER_ANTENNA, emptyList(), "698-2700 MHz", 5f, connectorType = "N-Female", dimensions = "Card Omni Slim", conditionType = "AESTHETIC"),
        HardwareCatalogItem("IO6940-0865 MIMO", HardwareCategory.SERVER_ANTENNA, emptyList(), "698-4000 MHz", 5f, connectorType = "2x N-Female", dimensions = "Low Profile MIMO", conditionType = "MIMO"),
        HardwareCatalogItem("IO6940-0536-MIMO", HardwareCategory.SERVER_ANTENNA, emptyList(), "698-4000 MHz", 5f, connectorType = "N-Female", dimensions = "MIMO Ceiling", conditionType = "MIMO"),
        HardwareCatalogItem("IO6927-0336 LIGHT MIMO", HardwareCategory.SERVER_ANTENNA, emptyList(), "698-2700 MHz", 4f, connectorType = "2x N-Female", dimensions = "Lightweight MIMO", conditionType = "MIMO"),
        HardwareCatalogItem("IO7027-0336 MIMO", HardwareCategory.SERVER_ANTENNA, emptyList(), "698-2700 MHz", 3f, connectorType = "N-Female", dimensions = "Standard MIMO", conditionType = "MIMO"),
        HardwareCatalogItem("IO7027-05360 LTE Omni", HardwareCategory.SERVER_ANTENNA, emptyList(), "698-2700 MHz", 5f, connectorType = "N-Female", dimensions = "High Gain LTE Ceiling", conditionType = "DEFAULT")
    )

    /**
     * Set on the first getRecommendation call and never cleared, so later database changes are not
     * seen by this object.
     */
    private var cachedProfiles: List<RegulatoryProfileEntity>? = null

    suspend fun getRecommendation(
        dao: SurveyDao,
        countryCode: String,
        metricsList: List<RecommendationMetrics>,
        siteSize: BuildingSize = BuildingSize.SMALL,
        customAreaSqM: Float? = null,
        levels: BuildingLevels = BuildingLevels.SINGLE_STORY,
        walls: InternalWalls = InternalWalls.DRYWALL,
        ceiling: CeilingType = CeilingType.SUSPENDED_ACOUSTIC,
        goal: CoverageGoal = CoverageGoal.WHOLE_BUILDING
    ): HardwareRecommendation? {
        // An empty list from the DAO is cached as well, because only null triggers a query;
        // lookups then always reach getFallbackProfile.
        val profiles = cachedProfiles ?: dao.getAllProfiles().also { cachedProfiles = it }
        // Resolution order is an exact country match ignoring case, then any stored profile in the
        // same ITU region, then a built-in profile for that region.
        val profile = profiles.find { it.countryCode.equals(countryCode, ignoreCase = true) }
            ?: profiles.find { it.ituRegion == getItuRegionForCountry(countryCode) }
            ?: getFallbackProfile(countryCode)

        // Bands are merged across all metric samples and deduplicated before normalization.
        val allBands = metricsList.flatMap { it.connectedBands }.distinct()
        // With no samples, RSRP defaults to -140 and SINR to 0, which pushes every selector toward
        // its worst-signal choice.
        val minRsrp = metricsList.minOfOrNull { it.rsrp } ?: -140
        val minSinr = metricsList.minOfOrNull { it.sinr } ?: 0
        // Every "B" and "n" character is removed before parsing, so "B3" becomes 3 and "n78"
        // becomes 78; any label that does not parse becomes 0 and is dropped.
        val normalizedBands = allBands.map { it.replace("B", "").replace("n", "").toIntOrNull() ?: 0 }.filter { it > 0 }
        // A band strictly between 100 and 300 also marks the site as 5G, e.g. "n258" gives 258.
        val is5G = metricsList.any { it.rat.equals("5G", ignoreCase = true) } || normalizedBands.any { it > 100 && it < 300 }

        val recommendedBoosters = selectBoosters(normalizedBands, minRsrp, minSinr, is5G, walls)
        // Null means no booster shares a band with the measurements; an empty band list makes
        // every booster a candidate, so it does not cause this.
        if (recommendedBoosters.isEmpty()) return null

        val primaryBooster = recommendedBoosters[0]
        val altBooster = recommendedBoosters.getOrNull(1)

        // The count and splitter layout depend only on the building, so the primary and
        // alternative options share them.
        val antennaCount = calculateAntennaCount(siteSize, customAreaSqM, goal, walls)
        val splitterConfig = calculateSplitterConfiguration(antennaCount, levels)
        
        // Match connectors
        val primaryDonor = selectDonorAntenna(minRsrp, primaryBooster.connectorType)
        // The booster's connector decides which server antennas are compatible.
        val primaryServer = selectServerAntenna(is5G, primaryBooster.connectorType, ceiling)

        val altDonor = altBooster?.let { selectDonorAntenna(minRsrp, it.connectorType) }
        val altServer = altBooster?.let { selectServerAntenna(is5G, it.connectorType, ceiling) }

        val assumptionBuilder = StringBuilder()
        // A positive custom area takes precedence over siteSize, in line with
        // calculateAntennaCount.
        if (customAreaSqM != null && customAreaSqM > 0) {
            assumptionBuilder.append("Site: ${customAreaSqM.toInt()}m², $walls walls. Goal: $goal. ")
        } else {
            assumptionBuilder.append("Site: $siteSize, $walls walls. Goal: $goal. ")
        }
        assumptionBuilder.append("Worst Case RSRP: ${minRsrp}dBm. ")
        assumptionBuilder.append("System optimized for ${primaryBooster.gain}dB gain with ${primaryBooster.powerOutput}dBm power. ")
        assumptionBuilder.append("Calculated $antennaCount indoor antennas needed.")

        // The Port label collapses connectors: anything containing "SMA" is shown as SMA Female,
        // and anything else, e.g. "N-Female / 4.3-10", is shown as N-Type Female.
        val primary = HardwareOption(
            modelName = primaryBooster.modelName,
            boosterType = "Amplifier (${primaryBooster.supportedBands.joinToString(",")})",
            donorAntenna = primaryDonor.modelName,
            indoorAntenna = primaryServer.modelName,
            indoorAntennaQty = antennaCount,
            splitterType = splitterConfig,
            specifications = "Gain: ${primaryBooster.gain}dB, Power: ${primaryBooster.powerOutput}dBm, Port: ${if(primaryBooster.connectorType.contains("SMA", true)) "SMA Female" else "N-Type Female"}",
            donorSpecs = "Gain: ${primaryDonor.gain}dBi, Connector: ${primaryDonor.connectorType}",
            serverSpecs = "Qty: $antennaCount, ${if(splitterConfig != null) "$splitterConfig, " else ""}${primaryServer.dimensions}"
        )

        // An alternative exists only when selectBoosters returns a second candidate.
        val alternative = if (altBooster != null) {
            HardwareOption(
                modelName = altBooster.modelName,
                boosterType = "Amplifier (${altBooster.supportedBands.joinToString(",")})",
                donorAntenna = altDonor?.modelName ?: "Standard LPDA",
                indoorAntenna = altServer?.modelName ?: "Standard Omni",
                indoorAntennaQty = antennaCount,
                splitterType = splitterConfig,
                specifications = "Gain: ${altBooster.gain}dB, Power: ${altBooster.powerOutput}dBm, Port: ${if(altBooster.connectorType.contains("SMA", true)) "SMA Female" else "N-Type Female"}",
                donorSpecs = "Gain: ${altDonor?.gain ?: 0}dBi",
                serverSpecs = "Qty: $antennaCount, ${if(splitterConfig != null) "$splitterConfig, " else ""}${altServer?.dimensions ?: ""}"
            )
        } else null

        // maxGain and standards come from the resolved regulatory profile, independent of the
        // chosen booster.
        return HardwareRecommendation(
            primaryOption = primary,
            alternativeOption = alternative,
            maxGain = profile.maxAllowedGain,
            standards = profile.regulatoryStandard,
            logicSummary = assumptionBuilder.toString()
        )
    }

    /**
     * Null arguments fall back to SMALL, WHOLE_BUILDING and DRYWALL. A positive custom area
     * overrides both goal and size at one antenna per started 100 m², e.g. 250 m² gives ceil(2.5)
     * = 3, and brick walls raise that to 4. Without an area, SPECIFIC_ROOMS gives 1; otherwise
     * SMALL gives 1, MEDIUM 2, and LARGE or CUSTOM 4. Brick or steel walls add one, so MEDIUM with
     * steel gives 3.
     */
    fun calculateAntennaCount(
        size: BuildingSize?,
        customAreaSqM: Float? = null,
        goal: CoverageGoal? = CoverageGoal.WHOLE_BUILDING,
        walls: InternalWalls? = InternalWalls.DRYWALL
    ): Int {
        val effectiveSize = size ?: BuildingSize.SMALL
        val effectiveGoal = goal ?: CoverageGoal.WHOLE_BUILDING
        val effectiveWalls = walls ?: InternalWalls.DRYWALL

        var baseCount = when {
            customAreaSqM != null && customAreaSqM > 0 -> {
                ceil(customAreaSqM / 100f).toInt().coerceAtLeast(1)
            }
            effectiveGoal == CoverageGoal.SPECIFIC_ROOMS -> 1
            else -> {
                when (effectiveSize) {
                    BuildingSize.SMALL -> 1
                    BuildingSize.MEDIUM -> 2
                    BuildingSize.LARGE, BuildingSize.CUSTOM -> 4
                }
            }
        }

        if (effectiveWalls == InternalWalls.BRICK_CONCRETE || effectiveWalls == InternalWalls.STEEL_INDUSTRIAL) {
            baseCount += 1
        }

        return baseCount.coerceAtLeast(1)
    }

    /**
     * The number of splitters of each size needed to feed the indoor antennas from one booster
     * output.
     */
    data class SplitterBreakdown(
        val way4Count: Int = 0,
        val way3Count: Int = 0,
        val way2Count: Int = 0
    ) {
        val totalSplitters: Int get() = way4Count + way3Count + way2Count
    }

    /**
     * Each N-way splitter turns one line into N, adding N-1 outputs, so antennaCount-1 extra
     * outputs are covered with 4-way splitters (3 each) and the remainder by one 3-way or 2-way.
     * For example, 6 antennas need 5 extra outputs, which gives one 4-way and one 3-way. 7
     * antennas give two 4-way, 3 antennas one 3-way, and 2 antennas one 2-way. A count of 1 or
     * less, including 0 or negatives, returns the empty breakdown.
     */
    fun calculateSplitterCounts(
        serverAntennaCount: Int,
        levels: BuildingLevels = BuildingLevels.SINGLE_STORY
    ): SplitterBreakdown {
        if (serverAntennaCount <= 1) {
            return SplitterBreakdown()
        }

        val extraOutputsNeeded = (serverAntennaCount - 1).coerceAtLeast(0)

        val way4Count = extraOutputsNeeded / 3
        val remaining = extraOutputsNeeded % 3

        var way3Count = 0
        var way2Count = 0

        when (remaining) {
            2 -> way3Count = 1
            1 -> way2Count = 1
        }

        return SplitterBreakdown(
            way4Count = way4Count,
            way3Count = way3Count,
            way2Count = way2Count
        )
    }

    /**
     * Turns the breakdown into a readable list, or null when no splitter is needed. A non-blank
     * family plus a space is placed before each splitter name. For example, 6 antennas give "4-Way
     * Splitter, 1x 3-Way Splitter".
     */
    fun calculateSplitterConfiguration(
        serverAntennaCount: Int,
        levels: BuildingLevels = BuildingLevels.SINGLE_STORY,
        family: String? = null
    ): String? {
        val breakdown = calculateSplitterCounts(serverAntennaCount, levels)

        if (breakdown.totalSplitters == 0) {
            return null
        }

        val prefix = if (family.isNullOrBlank()) "" else "$family "
        val components = mutableListOf<String>()

        if (breakdown.way4Count > 0) {
            // A lone 4-way splitter has no count. When it is combined with others, e.g. 5 antennas
            // give "1x 4-Way Splitter, 1x 2-Way Splitter", and two or more show their count, e.g.
            // "2x 4-Way Splitter".
            val label = if (breakdown.way4Count == 1 && breakdown.way3Count == 0 && breakdown.way2Count == 0) {
                "${prefix}4-Way Splitter"
            } else {
                "${breakdown.way4Count}x ${prefix}4-Way Splitter"
            }
            components.add(label)
        }
        if (breakdown.way3Count > 0) {
            // The "1x" count appears only when 4-way splitters are also listed.
            val label = if (breakdown.way4Count == 0) "${prefix}3-Way Splitter" else "1x ${prefix}3-Way Splitter"
            components.add(label)
        }
        if (breakdown.way2Count > 0) {
            val label = if (breakdown.way4Count == 0) "${prefix}2-Way Splitter" else "1x ${prefix}2-Way Splitter"
            components.add(label)
        }

        return if (components.isNotEmpty()) components.joinToString(", ") else null
    }

    /**
     * Keeps boosters sharing at least one measured band and sorts them by a score that starts at
     * priority. Example with bands [8], RSRP -120, SINR 3 and drywall: the TriBand model scores
     * 100+50+30+40=220, Homestead 95+50+30+40=215 and Dual-Band Estate 90+50+30+40=210. The first
     * two are returned.
     */
    private fun selectBoosters(bands: List<Int>, rsrp: Int, sinr: Int, is5G: Boolean, walls: InternalWalls): List<HardwareCatalogItem> {
        val boosters = FULL_OFFLINE_CATALOG.filter { it.category == HardwareCategory.BOOSTER }
        
        // Find best match based on bands and environment
        val candidates = boosters.filter { booster ->
            bands.isEmpty() || booster.supportedBands.any { it in bands }
        }.sortedWith(compareByDescending<HardwareCatalogItem> { 
            var score = it.priority
            // High attenuation logic
            if (rsrp < -110 || walls == InternalWalls.BRICK_CONCRETE || walls == InternalWalls.STEEL_INDUSTRIAL) {
                if (it.gain >= 75f) score += 50
                if (it.powerOutput >= 23f) score += 30
            }
            // High Interference logic (low SINR)
            if (sinr < 5 && (it.modelName.contains("Noise-Canceling", true) || it.priority > 80)) {
                score += 40
            }
            // 5G sites favour boosters supporting band 78
            if (is5G) {
                // A 5G site gives boosters listing band 78 a large bonus.
                if (78 in it.supportedBands) score += 100
            }
            score
        })

        // At most two boosters are returned; index 0 becomes the primary option and index 1 the
        // alternative.
        return candidates.take(2)
    }

    /**
     * Chooses by RSRP alone, and SMA donors are excluded. Below -115 it picks the grid model, e.g.
     * -120 gives "LPDA-GRID…". From -115 to -101 it picks "14-D", otherwise any LPDA; -105 gives
     * "LPDA-698-4000-14-D". At -100 and above it picks a panel, then an omni, so -90 gives
     * "OP7027-0965LTE Panel". If nothing matches, it takes the first donor.
     */
    private fun selectDonorAntenna(rsrp: Int, connector: String): HardwareCatalogItem {
        val donors = FULL_OFFLINE_CATALOG.filter { it.category == HardwareCategory.DONOR_ANTENNA && !it.connectorType.contains("SMA", true) }
        return when {
            rsrp < -115 -> donors.find { it.modelName.contains("GRID") }
            rsrp < -100 -> donors.find { it.modelName.contains("14-D") } ?: donors.find { it.modelName.contains("LPDA") }
            else -> donors.find { it.modelName.contains("Panel") } ?: donors.find { it.modelName.contains("Omni") }
        } ?: donors.firstOrNull() ?: FULL_OFFLINE_CATALOG.first { it.category == HardwareCategory.DONOR_ANTENNA }
    }

    private fun selectServerAntenna(is5G: Boolean, connector: String, ceiling: CeilingType): HardwareCatalogItem {
        val servers = FULL_OFFLINE_CATALOG.filter { it.category == HardwareCategory.SERVER_ANTENNA }
        // Compatibility uses the first word of the booster connector. "N-Female / 4.3-10" matches
        // on "N-Female", while "SMA Female" matches on "SMA", which no server lists, so all
        // servers are kept.
        val compatible = servers.filter { it.connectorType.contains(connector.split(" ")[0], true) }
            .ifEmpty { servers }

        // Exposed concrete ceilings remove every server whose dimensions mention "Ceiling", such
        // as "5G Ready Ceiling" and "MIMO Ceiling".
        val filtered = if (ceiling == CeilingType.SOLID_CONCRETE_EXPOSED) {
            compatible.filter { !it.dimensions.contains("Ceiling", true) }
        } else {
            compatible
        }

        // 5G sites take the first MIMO entry, which is "IO6940-0865 MIMO" with the current list.
        // Other sites take the first DEFAULT entry, which is "IO380-6000-3ALP Omni". Under an
        // exposed concrete ceiling every DEFAULT entry is removed and no remaining name contains
        // "Omni", so firstOrNull yields "IO6927-4A36LP Slim".
        return if (is5G) {
            filtered.find { it.conditionType == "MIMO" } ?: filtered.find { it.modelName.contains("5G") }
        } else {
            filtered.find { it.conditionType == "DEFAULT" } ?: filtered.find { it.modelName.contains("Omni") }
        } ?: filtered.firstOrNull() ?: compatible.first()
    }

    /**
     * Used only when no stored profile matches the country or its region; regions 2 and 3 get
     * their own profiles, and everything else gets the region 1 profile.
     */
    private fun getFallbackProfile(countryCode: String): RegulatoryProfileEntity {
        return when (getItuRegionForCountry(countryCode)) {
            2 -> RegulatoryProfileEntity("R2", 2, "2,4,5,12,13,17,25,66,71", "41,71,78", "FCC / ISED", 65)
            3 -> RegulatoryProfileEntity("R3", 3, "1,3,8,28,40", "1,3,8,28,40,78,258", "ITU-R / APT", 75)
            else -> RegulatoryProfileEntity("R1", 1, "1,3,7,8,20", "78", "CE / ETSI", 70)
        }
    }

    /**
     * The lookup ignores case because the code is uppercased; any code not in either list,
     * including blank or unknown ones, maps to region 1.
     */
    private fun getItuRegionForCountry(countryCode: String): Int {
        val r2 = listOf("US", "CA", "MX", "BR", "AR", "CL", "CO", "PE", "VE", "EC", "GT", "CU", "BO", "DO", "HN", "PY", "SV", "NI", "CR", "PA", "UY", "JM", "TT")
        val r3 = listOf("AU", "NZ", "JP", "CN", "IN", "SG", "MY", "ID", "PH", "KR", "TH", "VN", "PK", "BD", "LK", "MM", "KH", "LA", "MN", "AF")
        val code = countryCode.uppercase()
        return when {
            code in r2 -> 2
            code in r3 -> 3
            else -> 1
        }
    }
}
