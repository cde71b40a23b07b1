// Stands in for Virgil's Card (com.virgilsecurity.sdk.cards): an identity's published public key.
package com.virgilsecurity.sdk.cards

import java.security.PublicKey

class Card(val identity: String, val publicKey: PublicKey)
