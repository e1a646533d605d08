/**
 * Computes battle figures in one static dispatcher: applyEffect picks a formula by index and
 * writes the result into a field of role1, role2 or a BattleUnit static, returning nothing. Most
 * damage formulas combine the two units' stats with damageTable[role2.level][role1.level], the
 * skill power at GameData.tiles[BattleUnit.skillId] and the shared directionFactor and
 * criticalFactor, so those statics must be set before the call. directionFactor is refreshed on
 * each call with two non-null units and otherwise keeps its last value. Several indexes reuse
 * others by recursion: -4 runs -3, 1 runs 0, 4 runs 3 and 15 runs 13.
 */
final class BattleCalc {
	public static byte[][] damageTable;
	
	public static void applyEffect(final int roleGainIndex, final BattleUnit role1, final BattleUnit role2) {
        // attacking from behind raises the factor
        if (role1 != null && role2 != null) {
            if ((role2.direction == 3 && role1.tileX > role2.tileX)
                    || (role2.direction == 4
                            && role1.tileX < role2.tileX)) {
            	BattleUnit.directionFactor = 15;
            } else {
            	BattleUnit.directionFactor = 10;
            }
        }
        // Cases -4 to -1 write role1.damage, while 0, 1, 2, 6 and 19 write role2.damage; cases 8,
        // 13, 15 and 16 read only role1, and case 18 reads neither unit.
        switch (roleGainIndex) {
        case -4:
        	// Runs case -3 for role1, then cuts the result to 70 percent, as case 1 does for the
        	// counter that lands.
        	BattleCalc.applyEffect(-3, role1, role2);
        	role1.damage = role1.damage * 7 / 10;
        	break;
        case -3:
            // Shift binds looser than +, so the whole 100 + speed - gold sum is doubled. With hp
            // 100, equal armor, a table value of 10 and speed equal to gold: 100*200*10/2000/10 =
            // 10, plus 200, plus 60 gives 270, which is 270 at directionFactor 10 or 405 at 15.
            role1.damage = (60 + role1.hp * (200 + role1.armor - role2.armor) * damageTable[role2.level][role1.level] / 2000 / 10
                    + (100 + role1.speed - role2.gold << 1))
                    * BattleUnit.directionFactor / 10;
            break;
        case -2:
        	// Divides by 200 before taking 110 percent, and the 200 is added unscaled: power 50
        	// with equal agility gives 50*200/200 = 50, then 55, then 255.
        	role1.damage = 200 + GameData.tiles[BattleUnit.skillId].power * (200 + role1.agility - role2.agility) / 200 * 110 / 100;
        	break;
        case -1:
        	// Same as case -2, but speed joins agility on both sides of the difference.
        	role1.damage = 200 + GameData.tiles[BattleUnit.skillId].power * (200 + role1.agility + role1.speed - role2.agility - role2.speed) / 200 * 110 / 100;
            break;
        // criticalFactor multiplies only the doubled speed term, and the /1000 cancels
        // directionFactor 10 times a roll of 100.
        case 0:
        	// Same base as case -3 but scaled by criticalFactor and a 90 to 110 random factor; e.g.
        	// factor 10 and criticalFactor 10 give about the plain base.
        	role2.damage = (60 + role1.hp * (200 + role1.armor - role2.armor) * damageTable[role2.level][role1.level] / 2000 / 10
                    + (100 + role1.speed - role2.gold << 1) * BattleUnit.criticalFactor / 10) * BattleUnit.directionFactor * GameCanvas.randomInt(90, 110) / 1000;
            break;
        case 1:
        	// Computes the full case 0 hit first, then keeps 70 percent, so 270 becomes 189.
        	BattleCalc.applyEffect(0, role1, role2);
        	role2.damage = role2.damage * 7 / 10;
        	break;
        case 2:
        	// Only the skill term is scaled: criticalFactor 10, directionFactor 10 and a roll of
        	// 100 make the /10000 a factor of one, and the 200 is added after.
        	role2.damage = 200
                    + GameData.tiles[BattleUnit.skillId].power * (200 + role1.agility - role2.agility) / 200 * BattleUnit.criticalFactor * BattleUnit.directionFactor * GameCanvas.randomInt(90, 110)
                    / 10000;
        	break;
        case 3:
            // Armor 30 against 0 gives 15 + 10 = 25; a result of zero or less drains nothing, and
            // mana never drops below zero.
            role2.secondaryDamage = (byte)(15 + (role1.armor - role2.armor) / 3);
            role2.mana -= ((role2.secondaryDamage <= 0) ? 0 : role2.secondaryDamage);
            role2.mana = ((role2.mana < 0) ? 0 : role2.mana);
            break;
        case 4:
            // Uses the same damageTable entry as the damage formulas as a threshold; below 15
            // nothing changes.
            if (damageTable[role2.level][role1.level] >= 15) {
                BattleCalc.applyEffect(3, role1, role2);
                break;
            }
            break;
        case 5:
            // Only sets secondaryDamage; unlike case 3, it leaves mana untouched.
            role2.secondaryDamage = (byte)((GameData.tiles[BattleUnit.skillId].power + (role1.agility - role2.agility) / 3 + (role1.armor - role2.armor) / 3) * GameCanvas.randomInt(90, 110) / 100);
        	break;
        case 6:
        	// The result is added to role2.hp, and any overshoot is taken off damage so it holds
        	// the amount actually gained: hp 90 of 100 with a result of 25 ends at hp 100 and
        	// damage 10.
        	role2.damage = GameData.tiles[BattleUnit.skillId].power * (30 + role1.agility) * GameCanvas.randomInt(90, 110) / 10000;
            role2.hp += role2.damage;
            if (role2.hp > role2.hpMax) {
                role2.damage -= role2.hp - role2.hpMax;
                role2.hp = role2.hpMax;
            }
            break;
        case 7:
        	role2.secondaryDamage = (byte)(GameData.tiles[BattleUnit.skillId].manaPower * (30 + role1.agility) * GameCanvas.randomInt(90, 110) / 10000);
            // Caps at manaMax the same way, leaving secondaryDamage as the mana actually gained.
            if (role2.mana + role2.secondaryDamage > role2.manaMax) {
                role2.secondaryDamage = (byte)(role2.manaMax - role2.mana);
                role2.mana = role2.manaMax;
            }
            else {
                role2.mana += role2.secondaryDamage;
            }
            break;
        case 8:
            BattleUnit.criticalChance = 0;
        	if (role1.mana >= 30) {
        		// Each stat gives its square/1000 plus a twentieth, so speed 100 gives 10 + 5 =
        		// 15, and the larger of the two results is kept.
        		final int n41 = role1.speed * role1.speed / 1000 + role1.speed / 20;
                final int n40 = role1.agility * role1.agility / 1000 + role1.agility / 20;
                BattleUnit.criticalChance = (byte)((n41 > n40) ? n41 : n40);
            }
            break;
        case 9:
            // Scales by cost: 150 against 100 gives 50*10/100 + 90 = 95, 75 against 100 gives
            // 25*30/50 + 60 = 75, and below half the cost the chance drops under 60.
            if (role1.cost >= 2 * role2.cost) {
            	BattleUnit.hitChance = 100;
            } else if (role1.cost >= role2.cost && role1.cost < 2 * role2.cost) {
            	BattleUnit.hitChance = (byte)((role1.cost - role2.cost) * 10 / role2.cost + 90);
            } else if (role1.cost < role2.cost && role1.cost >= role2.cost / 2) {
            	BattleUnit.hitChance = (byte)((role1.cost - role2.cost / 2) * 30 / (role2.cost / 2) + 60);
        	} else {
        		BattleUnit.hitChance = (byte)(60 + role1.cost - role2.cost / 2);
        	}
        	break;
        case 10:
        	// Luck 30, rank 5 and a roll of 100 give 30*15*100/300 = 150.
        	BattleUnit.goldGain = role1.luck * (10 + role2.rank) * GameCanvas.randomInt(90, 110) / 300;
        	break;
        case 11:
        	// Raises drop entries 1 and 3 by role1.luck.
        	role2.drops[1] = (byte) (role1.luck + role2.drops[1]);
        	role2.drops[3] = (byte) (role1.luck + role2.drops[3]);
            break;
        case 12: {
        	BattleUnit.expGain = 0;
        	int doubled;
            // Rank 5 against rank 8 gives 10 + 6 = 16, doubled to 32 when role2 has no hp left;
            // with the flag set, 13 + 9 = 22, doubled to 44.
            if (!BattleUnit.isPositionRateEnabled) {
            	if (role1.rank <= role2.rank) {
                    BattleUnit.expGain = (short) (10 + 2 * (role2.rank - role1.rank));
                }
                else {
                    BattleUnit.expGain = (short) (10 + role2.rank - role1.rank);
                }
                if (role2.hp <= 0) {
                	doubled = BattleUnit.expGain << 1;
                	BattleUnit.expGain = (short) doubled;
                }
            }
            else {
            	if (role1.rank <= role2.rank) {
                    BattleUnit.expGain = (short) (13 + 3 * (role2.rank - role1.rank));
                }
                else {
                	BattleUnit.expGain = (short) (13 + (role2.rank - role1.rank) / 2);
                }
                if (role2.hp <= 0) {
                    // Keeps the value when doubling would not raise it, that is when it is zero or
                    // negative, and the clamp below then sets it to 0.
                    if (BattleUnit.expGain >= BattleUnit.expGain << 1) {
                    	doubled = BattleUnit.expGain;
                    }
                    else {
                    	doubled = BattleUnit.expGain << 1;
                    }
                    BattleUnit.expGain = (short) doubled;
                }
            }
            
            // Negative gains become 0; otherwise a role2 whose damage is zero halves the gain.
            if (BattleUnit.expGain <= 0) {
            	BattleUnit.expGain = 0;
            } else if (role2.damage == 0) {
            	BattleUnit.expGain /= 2;
            }
            
            role1.expValue += BattleUnit.expGain;
            break;
        }
        case 13:
        	// The next threshold grows by 5 per rank, so rank 5 needs 90.
        	role1.rank++;
        	// Takes the threshold off once it is reached, carrying the surplus over.
        	if (role1.expValue >= role1.expToLevel) {
        		role1.expValue -= role1.expToLevel;
        	}
        	role1.expToLevel = 65 + 5 * role1.rank;
        	break;
        case 14:
        	break;
        case 15:
            applyEffect(13, role1, role2);
        	// 50*rank*10/20 is 25 per rank, so rank 4 adds defense + 100.
        	role1.hpMax += (short)(role1.defense + 50 * role1.rank * 10 / 20);
        	break;
        case 16: {
            // GameScreen.unitType is the number of ranks gained, and each stat grows by its rate
            // times that number.
            final byte gain = GameScreen.unitType;
            role1.rank += gain;
            role1.hp += role1.defense * gain;
            role1.speed += role1.power / 10 * gain;
            role1.gold += role1.flag / 10 * gain;
        	break;
        }
        case 17:
        	break;
        case 18: {
        	final byte rank = GameData.equipment[ArmyScreen.selectedItem.itemId].rank;
        	final int gender = GameData.equipment[ArmyScreen.selectedItem.itemId].gender + 1;
            // The price formula depends on the item's rank; rank 6 and up leaves itemPrice
            // unchanged. gender + 1 multiplies several terms.
            if (rank < 3) {
            	ArmyScreen.itemPrice = (GameData.equipment[ArmyScreen.selectedItem.itemId].speedBonus + GameData.equipment[ArmyScreen.selectedItem.itemId].politics * gender) * 10 + gender * 100;
            }
            else if (rank == 3) {
            	ArmyScreen.itemPrice = (GameData.equipment[ArmyScreen.selectedItem.itemId].agilityBonus + GameData.equipment[ArmyScreen.selectedItem.itemId].age * gender) * 5 + gender * 100;
            }
            else if (rank < 6) {
            	ArmyScreen.itemPrice = GameData.equipment[ArmyScreen.selectedItem.itemId].goldBonus * 10 + GameData.equipment[ArmyScreen.selectedItem.itemId].loyalty * gender + gender * 100;
            }
            break;
        }
        case 19:
            // Like case 2, but the difference adds speed for role1 and subtracts gold for role2.
            role2.damage = 200 + GameData.tiles[BattleUnit.skillId].power * (200 + role1.agility + role1.speed - role2.agility - role2.gold) / 200 * BattleUnit.criticalFactor * BattleUnit.directionFactor * GameCanvas.randomInt(90, 110) / 10000;
            break;
        default:
        	break;
        }
    }
}
