package pl.galtalix.woradio.model

data class Station(
    val id: String,
    val name: String,
    val streamUrl: String,
    val tags: String,
    val region: String,
    val votes: Int,
    val isHls: Boolean,
)
