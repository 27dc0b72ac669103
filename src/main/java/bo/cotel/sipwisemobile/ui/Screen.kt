/*
 * Names the nine screens, from Home to TrafficPlayer, as enum constants.
 */
package bo.cotel.sipwisemobile.ui

enum class Screen { Home, Dialer, PhoneBook, Payment, Traffic, OTT, OTTChannels, OTTPlayer, TrafficPlayer }
