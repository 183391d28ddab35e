-- Tables of the shop (com.telvefen.demo) and of its price calculators (com.telvefen.commerce),
-- for H2 2.x. The core entities (PxAlbum, PxPrintProduct, ...) are in schema-core.sql.
--
-- Identifiers are unquoted, so H2 stores them in upper case, as the code's SQL reads them.
-- Hashed ids (GenHashKey(...,12)) fit VARCHAR(64). Columns that an entity may encrypt
-- (PxDBEntity.sm_liFlags: 1 card, 2 address, 4 user, 8 order) hold the Base64 cipher text, so
-- they are VARCHAR without a length, even where the plain value is a number (the entities bind
-- those numbers as strings). Money in the price and rule tables is in currency units
-- (the calculators read it with getDouble and scale it by 100).

-- ------------------------------------------------------------------------------------------
-- Users, addresses and cards
-- ------------------------------------------------------------------------------------------

-- PxImageSiteUser (1.1.19 layout: UserID,Password,EmailAddress,PhoneNumber,CreditCardID,AddressID,
-- read by position) and PxImageSiteUser18 (1.1.18 layout: the whole profile encrypted in UserInfo).
-- PxConvertDB18To19Handler reads a row through the 1.1.18 layout and writes it back through the
-- 1.1.19 one, so both layouts share this table.
CREATE TABLE PxImageSiteUser (
	UserID			VARCHAR(255) NOT NULL PRIMARY KEY,
	Password		VARCHAR,
	EmailAddress	VARCHAR,
	PhoneNumber		VARCHAR,
	CreditCardID	VARCHAR(64),
	AddressID		VARCHAR(64),
	UserInfo		VARCHAR
);

-- PxMailingAddress: columns read and bound by position in this order
CREATE TABLE PxMailingAddress (
	AddressID		VARCHAR(64) NOT NULL PRIMARY KEY,
	FirstName		VARCHAR,
	MiddleName		VARCHAR,
	LastName		VARCHAR,
	CompanyName		VARCHAR,
	Address1		VARCHAR,
	Address2		VARCHAR,
	City			VARCHAR,
	State			VARCHAR,
	PostalCode		VARCHAR,
	Country			VARCHAR
);

-- PxCreditCardInfo: columns read and bound by position in this order; the expiry year and month
-- are bound as (possibly encrypted) strings
CREATE TABLE PxCreditCardInfo (
	CreditCardID		VARCHAR(64) NOT NULL PRIMARY KEY,
	CardType			VARCHAR,
	CardNumber			VARCHAR,
	ExpirationYear		VARCHAR,
	ExpirationMonth		VARCHAR,
	BillingAddressID	VARCHAR(64)
);

-- ------------------------------------------------------------------------------------------
-- Orders
-- ------------------------------------------------------------------------------------------

-- PxOrder (1.1.19 layout, the first 28 columns, read by position in this order) and PxOrder18
-- (1.1.18 layout: OrderID,UserID,Status,RenderPath,OpenedTime..CompletedTime by name, the rest
-- encrypted in UserInfo). PxConvertDB18To19Handler converts the rows in place, so both layouts
-- share this table.
CREATE TABLE PxOrder (
	OrderID					VARCHAR(64) NOT NULL PRIMARY KEY,
	PartnerCode				VARCHAR(32),
	UserID					VARCHAR(255),
	Status					INTEGER,
	LastStatus				INTEGER,
	RenderPath				VARCHAR(1024),
	OpenedTime				TIMESTAMP,
	SubmittedTime			TIMESTAMP,
	SentTime				TIMESTAMP,
	CompletedTime			TIMESTAMP,
	EmailAddress			VARCHAR,
	PhoneNumber				VARCHAR,
	PromotionCode			VARCHAR,
	ShipMethod				VARCHAR,
	ShippingWeight			VARCHAR,
	SubTotal				VARCHAR,
	Tax						VARCHAR,
	ShippingCost			VARCHAR,
	Total					VARCHAR,
	ReferenceNumber			VARCHAR,
	CreditReferenceNumber	VARCHAR,
	AOL_SessionID			VARCHAR,
	ShippingAddressID		VARCHAR(64),
	CreditCardID			VARCHAR(64),
	ExceptionTrace			VARCHAR,
	Comments				VARCHAR,
	PartnerOrderID			VARCHAR(255),
	FulfillerOrderID		VARCHAR(255),
	UserInfo				VARCHAR
);
CREATE INDEX PxOrder_UserID ON PxOrder (UserID);
CREATE INDEX PxOrder_Status ON PxOrder (Status);

-- PxOrderItem: read by name; one of PrintPageID, SessionID, AlbumID, ImageRef names the source
CREATE TABLE PxOrderItem (
	ItemID				VARCHAR(64) NOT NULL PRIMARY KEY,
	OrderID				VARCHAR(64),
	PrintPageID			VARCHAR(255),
	SessionID			VARCHAR(255),
	AlbumID				VARCHAR(255),
	ImageRef			VARCHAR(1024),
	ProductID			INTEGER,
	FulfillerOrderId	VARCHAR(255),
	Status				INTEGER,
	Price				INTEGER,
	Quantity			INTEGER,
	FulfillerPrinter	VARCHAR(255),
	TrackingNumber		VARCHAR(255),
	Shipper				VARCHAR(255),
	PartnerOrderItemId	VARCHAR(255)
);
CREATE INDEX PxOrderItem_OrderID ON PxOrderItem (OrderID);
CREATE INDEX PxOrderItem_AlbumID ON PxOrderItem (AlbumID);

-- PxOrderItemStatus: the status history of an item, one row per change
CREATE TABLE PxOrderItemStatus (
	ItemID			VARCHAR(64) NOT NULL,
	Status			INTEGER,
	UpdateTime		TIMESTAMP,
	CommentText		VARCHAR(4000)
);
CREATE INDEX PxOrderItemStatus_ItemID ON PxOrderItemStatus (ItemID);

-- PxTransaction: payment transactions of an order; OtherInfo holds the encrypted Properties
CREATE TABLE PxTransaction (
	TrxID			VARCHAR(64) NOT NULL PRIMARY KEY,
	OrderID			VARCHAR(64),
	TrxType			INTEGER,
	Time			TIMESTAMP,
	OtherInfo		VARCHAR
);
CREATE INDEX PxTransaction_OrderID ON PxTransaction (OrderID);

-- PxFrame: frames offered for framed prints (sizes in inches)
CREATE TABLE PxFrame (
	FrameID			INTEGER NOT NULL PRIMARY KEY,
	Category		VARCHAR(64),
	PreviewImage	VARCHAR(1024),
	PrintWidth		DOUBLE PRECISION,
	PrintHeight		DOUBLE PRECISION,
	CanRotate		INTEGER,
	ProductID		INTEGER
);

-- ------------------------------------------------------------------------------------------
-- Promotions, album price and shipping rules, tax (PxPromotionManager: Kinkos, RECLCT)
-- ------------------------------------------------------------------------------------------

-- A promotion of a partner; PriceRulesID and ShipRulesID name rows of the two rule tables.
-- A NULL UseCount means unlimited uses, a NULL ExpireDate never expires.
CREATE TABLE PxPromotion (
	PartnerCode		VARCHAR(32) NOT NULL,
	PromotionCode	VARCHAR(64) NOT NULL,
	PriceRulesID	VARCHAR(32),
	ShipRulesID		VARCHAR(32),
	UseCount		INTEGER,
	ExpireDate		TIMESTAMP,
	PRIMARY KEY (PartnerCode, PromotionCode)
);

-- One row per use of a (non-DEFAULT) promotion by a user
CREATE TABLE PxPromotionUsage (
	PartnerCode		VARCHAR(32) NOT NULL,
	PromotionCode	VARCHAR(64) NOT NULL,
	UserID			VARCHAR(255),
	Time			TIMESTAMP
);
CREATE INDEX PxPromotionUsage_Codes ON PxPromotionUsage (PartnerCode, PromotionCode, UserID);

CREATE TABLE PxAlbumPriceRules (
	RuleID					VARCHAR(32) NOT NULL PRIMARY KEY,
	BasePrice				DECIMAL(10,2),
	BasePages				INTEGER,
	AdditionalPagePrice		DECIMAL(10,2),
	LaminationPrice			DECIMAL(10,2),
	SlipCasePrice			DECIMAL(10,2),
	LeatherPrice			DECIMAL(10,2),
	AdditionalBookDiscount	DECIMAL(10,2)
);

-- Shipping rule per rule and method. PxONESRCCalculator reads the rows of a method whose RuleID
-- is a product category (ALBUM, CALNDR), so RuleID is text.
CREATE TABLE PxAlbumShippingRules (
	RuleID				VARCHAR(32) NOT NULL,
	ShippingMethod		VARCHAR(32) NOT NULL,
	FirstBookPrice		DECIMAL(10,2),
	AdditionalBookPrice	DECIMAL(10,2),
	PRIMARY KEY (RuleID, ShippingMethod)
);

-- Sales tax rate in percent per state (upper case code)
CREATE TABLE PxTaxRules (
	State		VARCHAR(8) NOT NULL PRIMARY KEY,
	TaxRate		DECIMAL(6,3)
);

-- ------------------------------------------------------------------------------------------
-- Price tiers, options, weights and shipping (PxTelvefenCalculator, PxONESRCCalculator)
-- ------------------------------------------------------------------------------------------

-- Price tiers: a tier covers up to MaxPages pages (for CARD: up to MaxPages cards a package).
-- PxTelvefenCalculator reads the partner's rows; PxONESRCCalculator reads every row.
CREATE TABLE PxAlbumBasePrice (
	PartnerCode			VARCHAR(32) NOT NULL,
	ProductCategory		VARCHAR(16) NOT NULL,
	ProductID			INTEGER NOT NULL,
	PageSides			INTEGER NOT NULL,
	MaxPages			INTEGER NOT NULL,
	Price				DECIMAL(10,2),
	CopyPrice			DECIMAL(10,2),
	WholesalePrice		DECIMAL(10,2),
	WholesaleCopyPrice	DECIMAL(10,2),
	PRIMARY KEY (PartnerCode, ProductCategory, ProductID, PageSides, MaxPages)
);

-- Option surcharges (e.g. Leather, SoftBound, MiniCal)
CREATE TABLE PxAlbumOptionPrice (
	PartnerCode				VARCHAR(32) NOT NULL,
	ProductCategory			VARCHAR(16) NOT NULL,
	ProductID				INTEGER NOT NULL,
	OptionName				VARCHAR(32) NOT NULL,
	OptionPrice				DECIMAL(10,2),
	OptionWholesalePrice	DECIMAL(10,2),
	PRIMARY KEY (PartnerCode, ProductCategory, ProductID, OptionName)
);

-- Item weight in ounces: BaseWeight up to BaseSheets sheets, ExtraSheetWeight per further sheet.
-- ProductCategory holds the product code (ALBUM, CARD, CALNDR, MINICAL).
CREATE TABLE PxAlbumShippingWeight (
	ProductCategory		VARCHAR(16) NOT NULL,
	ProductID			INTEGER NOT NULL,
	BaseWeight			DOUBLE PRECISION,
	BaseSheets			INTEGER,
	ExtraSheetWeight	DOUBLE PRECISION,
	PRIMARY KEY (ProductCategory, ProductID)
);

-- Shipping containers in ounces: the smallest one whose Capacity holds the items is used
CREATE TABLE PxAlbumShipContainerWeight (
	ProductCategory		VARCHAR(16) NOT NULL,
	Capacity			INTEGER NOT NULL,
	Weight				DOUBLE PRECISION,
	PRIMARY KEY (ProductCategory, Capacity)
);

-- Shipping prices inside the contiguous US: FirstItemPrice covers FirstItemQuantity items, each
-- further block of SubsequentItemQuantity items costs SubsequentItemPrice. A FirstItemPrice of 0
-- ships free. The partner's methods here are the methods offered inside the contiguous US.
CREATE TABLE PxAlbumShippingPrice (
	PartnerCode				VARCHAR(32) NOT NULL,
	ProductCategory			VARCHAR(16) NOT NULL,
	ShippingMethod			VARCHAR(32) NOT NULL,
	FirstItemPrice			DECIMAL(10,2),
	FirstItemQuantity		INTEGER,
	SubsequentItemPrice		DECIMAL(10,2),
	SubsequentItemQuantity	INTEGER,
	PRIMARY KEY (PartnerCode, ProductCategory, ShippingMethod)
);

-- Shipping zones for Alaska and Hawaii by 5-digit ZIP range
CREATE TABLE PxShippingZoneUS (
	ShippingMethod	VARCHAR(32) NOT NULL,
	ShipZone		VARCHAR(16) NOT NULL,
	ZipFirst		INTEGER NOT NULL,
	ZipLast			INTEGER NOT NULL
);

-- Shipping zones for Canada by the first three characters of the postal code
CREATE TABLE PxShippingZoneCanada (
	ShippingMethod	VARCHAR(32) NOT NULL,
	ShipZone		VARCHAR(16) NOT NULL,
	PostalCodeStart	VARCHAR(8) NOT NULL,
	PostalCodeEnd	VARCHAR(8) NOT NULL
);

-- Shipping zones for other countries (the country name as the customer gives it)
CREATE TABLE PxShippingZoneIntl (
	ShippingMethod	VARCHAR(32) NOT NULL,
	ShipZone		VARCHAR(16) NOT NULL,
	Country			VARCHAR(64) NOT NULL
);

-- Shipping cost per method and zone by whole pounds, rounded up: LB_n is the price of a parcel
-- of up to n pounds. PxTelvefenCalculator builds the column name from the weight, so the columns
-- end at the 70 pound parcel limit: a heavier parcel names a column that is not here and fails.
CREATE TABLE PxShippingCosts (
	ShippingMethod	VARCHAR(32) NOT NULL,
	ShipZone		VARCHAR(16) NOT NULL,
	LB_1 DECIMAL(10,2), LB_2 DECIMAL(10,2), LB_3 DECIMAL(10,2), LB_4 DECIMAL(10,2), LB_5 DECIMAL(10,2),
	LB_6 DECIMAL(10,2), LB_7 DECIMAL(10,2), LB_8 DECIMAL(10,2), LB_9 DECIMAL(10,2), LB_10 DECIMAL(10,2),
	LB_11 DECIMAL(10,2), LB_12 DECIMAL(10,2), LB_13 DECIMAL(10,2), LB_14 DECIMAL(10,2), LB_15 DECIMAL(10,2),
	LB_16 DECIMAL(10,2), LB_17 DECIMAL(10,2), LB_18 DECIMAL(10,2), LB_19 DECIMAL(10,2), LB_20 DECIMAL(10,2),
	LB_21 DECIMAL(10,2), LB_22 DECIMAL(10,2), LB_23 DECIMAL(10,2), LB_24 DECIMAL(10,2), LB_25 DECIMAL(10,2),
	LB_26 DECIMAL(10,2), LB_27 DECIMAL(10,2), LB_28 DECIMAL(10,2), LB_29 DECIMAL(10,2), LB_30 DECIMAL(10,2),
	LB_31 DECIMAL(10,2), LB_32 DECIMAL(10,2), LB_33 DECIMAL(10,2), LB_34 DECIMAL(10,2), LB_35 DECIMAL(10,2),
	LB_36 DECIMAL(10,2), LB_37 DECIMAL(10,2), LB_38 DECIMAL(10,2), LB_39 DECIMAL(10,2), LB_40 DECIMAL(10,2),
	LB_41 DECIMAL(10,2), LB_42 DECIMAL(10,2), LB_43 DECIMAL(10,2), LB_44 DECIMAL(10,2), LB_45 DECIMAL(10,2),
	LB_46 DECIMAL(10,2), LB_47 DECIMAL(10,2), LB_48 DECIMAL(10,2), LB_49 DECIMAL(10,2), LB_50 DECIMAL(10,2),
	LB_51 DECIMAL(10,2), LB_52 DECIMAL(10,2), LB_53 DECIMAL(10,2), LB_54 DECIMAL(10,2), LB_55 DECIMAL(10,2),
	LB_56 DECIMAL(10,2), LB_57 DECIMAL(10,2), LB_58 DECIMAL(10,2), LB_59 DECIMAL(10,2), LB_60 DECIMAL(10,2),
	LB_61 DECIMAL(10,2), LB_62 DECIMAL(10,2), LB_63 DECIMAL(10,2), LB_64 DECIMAL(10,2), LB_65 DECIMAL(10,2),
	LB_66 DECIMAL(10,2), LB_67 DECIMAL(10,2), LB_68 DECIMAL(10,2), LB_69 DECIMAL(10,2), LB_70 DECIMAL(10,2),
	PRIMARY KEY (ShippingMethod, ShipZone)
);
-- Core entities (com.telvefen.core): products, layouts, albums and their pages, print pages,
-- images, editing sessions, core-server users and the activity log

-- A product: category ALBUM, CALNDR, CARD, FRAME, ...; size in inches; rendered at
-- MinResolution pixels per inch as RenderFormat (PDF, else JPEG); printed by PrintFulfiller
create table PxPrintProduct (
	ProductID int not null primary key,
	ProductCode varchar(32) not null,
	ProductCategory varchar(16) not null,
	Description varchar(255) default '' not null,
	PrintWidth double not null,
	PrintHeight double not null,
	MinResolution int not null,
	CanRotate int default 0 not null,
	SuggestedPrice double default 0 not null,
	RenderFormat varchar(16) default 'JPEG' not null,
	PrintFulfiller varchar(64) not null
);

-- A layout, named by the LayoutFile of a print page's XML, and the product it fits
create table PxPrintLayout (
	LayoutID int not null primary key,
	ProductID int not null
);

-- A core-server user, standing for a partner site's user (PartnerUserID); VaultXML: the last
-- image vault (PxImageVault) the partner site set for the user
create table PxUser (
	UserID int not null primary key,
	PartnerUserID varchar(64) not null,
	VaultXML clob
);

-- An album, calendar or card; UserID holds a PxUser id; CoverType 'Soft' for a soft cover;
-- SlipCase the slip case (for cards the package); Lamination 1 for yes; PrintOptions bit 0:
-- double-sided
create table PxAlbum (
	AlbumID varchar(64) not null primary key,
	UserID varchar(64) not null,
	ProductID int not null,
	CoverType varchar(16) default '' not null,
	SlipCase int default 0 not null,
	CoverColor varchar(16) default '' not null,
	Lamination int default 0 not null,
	PrintOptions int default 0 not null
);

-- The core server's fulfilment orders of albums: a row per status update of an order item
create table PxAlbumOrder (
	OrderItemID varchar(64) not null,
	AlbumID varchar(64) not null,
	Status varchar(64) not null,
	UpdateTime timestamp not null,
	TrackingNumber varchar(64),
	Shipper varchar(64)
);

-- A print page: its layout XML and layout folder (relative to the layouts area); the pages of
-- an album have RefID = AlbumID and PageNumber 0 (the cover), 1, 2, ...
create table PxPrintPage (
	PrintPageID varchar(64) not null primary key,
	RefID varchar(64),
	PageNumber int default 0 not null,
	LayoutPath varchar(255) default '' not null,
	LayoutXML clob not null
);

-- The pages of an album in order (read only when PxOrderManager.bUseAlbumPages is set)
create table PxAlbumPage (
	AlbumID varchar(64) not null,
	PageNumber int not null,
	PrintPageID varchar(64) not null,
	primary key (AlbumID, PageNumber)
);

-- An image met by the imaging engine, by its URL
create table PxImage (
	ImageID varchar(64) not null primary key,
	ImageURL varchar(2048) not null
);

-- An image editing (or framing) session: the image it edits
create table PxSession (
	SessionID varchar(64) not null primary key,
	ImageID varchar(64)
);

-- The activity log: ORS,<partner>,<order>,<user>,<subtotal>; OIT,<partner>,<order>,<product>,
-- <quantity>; OTR,<order>
create table PxLogEntry (
	LogTime timestamp not null,
	LogText varchar(1024) not null
);
